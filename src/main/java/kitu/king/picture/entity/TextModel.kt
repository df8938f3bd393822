/*
 * Parses a JSON reply with Gson into nested response, error and request-id fields.
 */
package kitu.king.picture.entity

import com.google.gson.Gson

import com.google.gson.reflect.TypeToken

class TextModel {
    var response: ResponseModel? = null

    class ResponseModel {
        var error: ErrorModel? = null
        var requestId: String? = null

        class ErrorModel {
            var code: String? = null
            var message: String? = null
        }
    }

    companion object {

        fun getGsonModel(text: String): TextModel? {
            var model: TextModel? = null
            // Empty text skips parsing and returns null.
            if (text.isNotEmpty()) {
                try {
                    model = Gson().fromJson<TextModel>(
                        text,
                        object :
                            TypeToken<TextModel>() {}.type
                    )
                } catch (e: Exception) {
                    // Malformed JSON is logged and null is returned, so callers get null for both
                    // empty and bad input.
                    e.printStackTrace()
                }
            }
            return model
        }
    }
}
