/*
 * Holds one GIF's identifier, title, preview address and full address.
 */
package com.selbelor.meet.files

data class Gif(val id: String, val title: String, val previewURL: String, val url: String)
