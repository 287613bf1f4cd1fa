/*
 * Holds eleven read-only string fields of one push payload, passed in through the constructor with
 * no parsing, checks or default values.
 */
package com.solmetro.fit.firebase

class PushData(val icon: String,
               val replaceOld: String,
               val card_style: String,
               val noticelcon: String,
               val action_main: String,
               val message_type: String,
               val extra: String,
               val content_id: String,
               val description: String,
               val title: String,
               val weakNotification: String)
