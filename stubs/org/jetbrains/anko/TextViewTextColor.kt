/*
 * Stand-in for Anko's `TextView.textColor` extension property (org.jetbrains.anko, Anko SDK
 * artifacts), which no registry here serves and which MainActivity uses: setting it sets the text
 * colour; reading it gives the current one.
 */
package org.jetbrains.anko

import android.widget.TextView

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
