/*
 * Holds string helpers; capitalize upper-cases the first letter at the start and the first letter
 * after any whitespace.
 */
package app.zalrevel.android.Engine

import android.text.TextUtils

object Utils {

  fun capitalize(str: String?): String {
    if (TextUtils.isEmpty(str)) {
      // Null gives an empty string, and an empty input comes back as it is.
      return str ?: ""
    }
    val arr = str!!.toCharArray()
    var capitalizeNext = true
    val sb = StringBuilder()
    for (c in arr) {
      // A digit does not clear the flag, so "1st word" becomes "1St Word".
      if (capitalizeNext && Character.isLetter(c)) {
        sb.append(Character.toUpperCase(c))
        capitalizeNext = false
      } else {
        if (Character.isWhitespace(c)) {
          capitalizeNext = true
        }
        sb.append(c)
      }
    }
    return sb.toString()
  }

}
