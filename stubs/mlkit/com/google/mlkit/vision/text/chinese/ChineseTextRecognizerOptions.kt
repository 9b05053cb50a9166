/*
 * Stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit:text-recognition-chinese,
 * which is served at no version). It hands every option on to the served
 * com.google.mlkit:text-recognition Latin options, so TextRecognition.getClient recognizes with
 * the Latin model. Only the members the app calls are here.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class ChineseTextRecognizerOptions private constructor(
    latin: TextRecognizerOptions,
) : TextRecognizerOptionsInterface by latin {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions(TextRecognizerOptions.Builder().build())
    }
}
