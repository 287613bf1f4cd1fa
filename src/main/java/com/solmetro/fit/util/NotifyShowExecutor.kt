/*
 * Turns a reminder type code into either a system notification or a floating overlay window, and
 * records that it was shown. For notifications, notifyFunctions and notifyNewsFunction fill a
 * collapsed and an expanded RemoteViews and a MainActivity intent tagged with notifyFrom and
 * notifyEntrance. They pass these to NotifyFullScreenHelper.createNotification, post through
 * NotificationManager, log app_notify_show and call NotifyStrategyHelper.flagNotifyShow. For
 * overlays, startShowWindowOverlay and startShowWindowOverlayForNews inflate a layout, add it to
 * the WindowManager and start MainActivity on tap. referenceView is the only shared state: it
 * weakly tracks the latest overlay so removeFloatingView can detach it before a new one is shown.
 */
package com.solmetro.fit.util

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.solmetro.fit.FitApp
import com.solmetro.fit.MainActivity
import com.solmetro.fit.R
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.notify.NotifyToFlutter
import com.solmetro.fit.tools.FuncTools
import com.solmetro.fit.view.RoundedCornersTransformation
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * Being a Kotlin object, there is exactly one referenceView for the whole process, shared by every
 * caller of both overlay builders.
 */
object NotifyShowExecutor {

    /**
     * Weak handle to the most recently inflated overlay view. Both overlay builders write it and
     * removeFloatingView clears it, so at most one overlay is tracked at a time.
     */
    private var referenceView: WeakReference<View>? = null

    /**
     * Posting step used only by the news notification. It passes the same RemoteViews as both
     * collapsed and expanded content, so the news layout with its loaded icon appears in both
     * states. Otherwise it mirrors toShowNotify but uses the NotificationManager the caller
     * already fetched.
     */
    private fun notifyNewsFunctionToShowNotify(context: Context, intent: Intent, requestCode: Int, remoteViewsBig: RemoteViews,
                                               after34Title: String, after34Desc: String, targetShownType: Int,
                                               manager: NotificationManager, notificationID: Int) {
        // createNotification runs outside the try, so an exception while building reaches the
        // caller, while failures from notify onward are swallowed.
        val notification = NotifyFullScreenHelper.createNotification(context, intent, requestCode, remoteViewsBig, remoteViewsBig, after34Title, after34Desc)

        try {
            // If notify throws, the catch skips both the log event and flagNotifyShow, so the type
            // is not recorded as shown.
            manager.notify(notificationID, notification)
            // The entrance label comes from canUseFullScreen at the time of logging, not from the
            // posted notification itself.
            val entrance = if (NotifyFullScreenHelper.canUseFullScreen()) "fullScreen" else "normal"
            val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            // The show event is logged only while notifications are enabled for the app, because a
            // post to a blocked app is not displayed. flagNotifyShow on the next line still runs
            // in that case.
            if (notificationsEnabled) FuncTools.logEvent(context, "app_notify_show", "normal", NotificationService.getLogTypeStr(targetShownType), entrance)
            NotifyStrategyHelper.flagNotifyShow(targetShownType)
        } catch (e: Throwable) {
        }
    }

    /**
     * Shared posting step for every non-news notification. It builds the notification from both
     * views and the intent, posts it under notificationID, logs the show and flags the type.
     * Posting again with an ID already in use replaces the earlier notification of that type
     * instead of adding a second one.
     */
    fun toShowNotify(context: Context, intent: Intent, requestCode: Int, remoteViews: RemoteViews, remoteViewsBig: RemoteViews,
                     notificationID: Int, targetShownType: Int, after34Title: String, after34Desc: String) {

        val notification = NotifyFullScreenHelper.createNotification(context, intent, requestCode, remoteViews, remoteViewsBig, after34Title, after34Desc)

        try {
            // The manager is looked up on every call here, whereas the news path receives one from
            // its caller.
            val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)
            manager.notify(notificationID, notification)
            val entrance = if (NotifyFullScreenHelper.canUseFullScreen()) "fullScreen" else "normal"
            val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            if (notificationsEnabled) FuncTools.logEvent(context, "app_notify_show", "normal", NotificationService.getLogTypeStr(targetShownType), entrance)
            NotifyStrategyHelper.flagNotifyShow(targetShownType)
        } catch (e: Throwable) {
        }
    }

    /**
     * Fills the views, intent and after34 texts for one reminder type and posts them. Each matched
     * branch overwrites the notification ID, both after34 texts and the intent extras. A type not
     * matched by the when keeps the defaults: the app name as title, after34_hr_title as
     * description, the BP notification ID and the layouts' own text. QUIZ posts from inside its
     * callback rather than at the end.
     */
    fun notifyFunctions(context: Context, targetShownType: Int) {
        val remoteViewsBig = RemoteViews(context.packageName, R.layout.big_notify_layout)
        val remoteViews = RemoteViews(context.packageName, R.layout.normal_func_notify)

        // In dark mode the content is white, and the record button below inverts the scheme.
        remoteViews.setTextColor(R.id.notify_content, if (NotificationService.isDarkMode(context)) Color.WHITE else Color.parseColor("#242B36"))
        remoteViews.setTextColor(R.id.record, if (NotificationService.isDarkMode(context)) Color.parseColor("#242B36") else Color.WHITE)

        // RemoteViews can only call a remote view's setter by method name, so the dark or light
        // button background is applied through setInt with "setBackgroundResource".
        remoteViews.setInt(R.id.record, "setBackgroundResource",
                if (NotificationService.isDarkMode(context)) R.drawable.notify_bt_round_bg_dark_mode else R.drawable.notify_bt_round_bg)

        var notificationID = NotificationService.NOTIFICATION_BP_ID_INT
        val intent = Intent(context, MainActivity::class.java)
        // Masking with 0x7fffffff keeps the low 31 bits, so the code is never negative. For
        // example, a time of 0x1_8000_0005 ms gives 5.
        val requestCode = (System.currentTimeMillis() and 0x7fffffff).toInt()

        var after34Title: String = context.getString(R.string.app_name)
        var after34Desc: String = context.getString(R.string.after34_hr_title)

        when (targetShownType) {
            NotifyConstant.BP -> {
                val notifyContentArray: Array<String> = context.resources.getStringArray(R.array.normal_bp_notify)
                // Random.nextInt(size) picks a uniform index from 0 until size, so a four-line
                // array yields an index from 0 to 3. An empty array makes nextInt throw before
                // anything is posted.
                val targetElement = notifyContentArray[Random.nextInt(notifyContentArray.size)]
                remoteViews.setTextViewText(R.id.notify_content, targetElement)
                remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_notify_bp)

                remoteViewsBig.setTextViewText(R.id.big_text_content, context.getString(R.string.bp_big_notify_content))
                remoteViewsBig.setTextViewText(R.id.big_record, context.getString(R.string.record_first_big_letter))
                remoteViewsBig.setImageViewResource(R.id.image_bg, R.drawable.ic_bp_floating_view_bg)

                after34Title = context.getString(R.string.after34_bp_title)
                // The same random line is reused as the after34 description, so both forms of the
                // notification show the same text.
                after34Desc = targetElement

                intent.putExtra("notifyFrom", "bp")
                intent.putExtra("notifyEntrance", "normal")
                // This equals the default value, but setting it here keeps the branch independent
                // of that default.
                notificationID = NotificationService.NOTIFICATION_BP_ID_INT
            }
            NotifyConstant.BS -> {
                val notifyContentArray: Array<String> = context.resources.getStringArray(R.array.normal_bs_notify)
                val targetElement = notifyContentArray[Random.nextInt(notifyContentArray.size)]
                remoteViews.setTextViewText(R.id.notify_content, targetElement)
                remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_notify_bs)

                remoteViewsBig.setTextViewText(R.id.big_text_content, context.getString(R.string.bg_big_notify_content))
                remoteViewsBig.setTextViewText(R.id.big_record, context.getString(R.string.record_first_big_letter))
                remoteViewsBig.setImageViewResource(R.id.image_bg, R.drawable.ic_bg_floating_view_bg)

                after34Title = context.getString(R.string.after34_bs_title)
                after34Desc = targetElement

                intent.putExtra("notifyFrom", "bs")
                intent.putExtra("notifyEntrance", "normal")
                notificationID = NotificationService.NOTIFICATION_BS_ID_INT
            }
            NotifyConstant.HR -> {
                val notifyContentArray: Array<String> = context.resources.getStringArray(R.array.normal_hr_notify)
                val targetElement = notifyContentArray[Random.nextInt(notifyContentArray.size)]
                remoteViews.setTextViewText(R.id.notify_content, targetElement)
                remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_hr)

                remoteViewsBig.setTextViewText(R.id.big_text_content, context.getString(R.string.hb_big_notify_content))
                remoteViewsBig.setTextViewText(R.id.big_record, context.getString(R.string.measure_first_big_letter))
                remoteViewsBig.setImageViewResource(R.id.image_bg, R.drawable.ic_hb_floating_view_bg)

                after34Title = context.getString(R.string.after34_hr_title)
                after34Desc = targetElement

                intent.putExtra("notifyFrom", "hr")
                intent.putExtra("notifyEntrance", "normal")
                notificationID = NotificationService.NOTIFICATION_HR_ID_INT
            }
            NotifyConstant.WATER -> {
                val notifyContent: String = context.getString(R.string.water_big_notify_content)
                remoteViews.setTextViewText(R.id.notify_content, notifyContent)
                // WATER shows a fixed content string instead of a random array entry, and relabels
                // the record button with the drink string.
                remoteViews.setTextViewText(R.id.record, context.getString(R.string.drink))
                remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_water)

                remoteViewsBig.setTextViewText(R.id.big_text_content, context.getString(R.string.water_big_notify_content))
                remoteViewsBig.setTextViewText(R.id.big_record, context.getString(R.string.add_water_first_big_letter))
                remoteViewsBig.setImageViewResource(R.id.image_bg, R.drawable.ic_water_floating_view_bg)

                after34Title = context.getString(R.string.after34_water_title)
                after34Desc = notifyContent

                intent.putExtra("notifyFrom", "water")
                intent.putExtra("notifyEntrance", "normal")
                notificationID = NotificationService.NOTIFICATION_WATER_ID_INT
            }
            NotifyConstant.MENTAL -> {
                // The type is read once, and that one value drives the text, both icons and the
                // notifyMentalType extra, so a tap opens the type that was shown.
                var nextType = NotifyMentalHelper.getNextType(context)
                // Notifications use the small description; the overlay path uses getTypeDesc
                // instead.
                val mentalNotifyDesc = NotifyMentalHelper.getTypeDescSmall(context, nextType)

                val drawableBigId = NotifyMentalHelper.getTypeBigIcon(nextType)
                val drawableSmallId = NotifyMentalHelper.getTypeSmallIcon(nextType)
                remoteViews.setTextViewText(R.id.notify_content, mentalNotifyDesc)
                remoteViews.setTextViewText(R.id.record, context.getString(R.string.test))
                remoteViews.setImageViewResource(R.id.icon, drawableSmallId)

                remoteViewsBig.setTextViewText(R.id.big_text_content, mentalNotifyDesc)
                remoteViewsBig.setTextViewText(R.id.big_record, context.getString(R.string.test))
                remoteViewsBig.setImageViewResource(R.id.image_bg, drawableBigId)

                after34Title = context.getString(R.string.after34_mental_title)
                after34Desc = mentalNotifyDesc

                intent.putExtra("notifyFrom", "mental")
                intent.putExtra("notifyEntrance", "normal")
                intent.putExtra("notifyMentalType", nextType)

                notificationID = NotificationService.NOTIFICATION_MENTAL_ID_INT
            }
            NotifyConstant.QUIZ -> {
                // Quiz content arrives through this callback. The collapsed views and intent
                // captured here are filled inside it, and the after34 and ID variables are
                // reassigned there before posting. If any of the three strings is empty, nothing
                // is posted, but flagNotifyShow still records the type.
                NotifyToFlutter.obtainQuizInfo { question, answer1, answer2 ->
                    if (question.isNotEmpty() && answer1.isNotEmpty() && answer2.isNotEmpty()) {
                        // A fresh quiz-layout RemoteViews shadows the outer big_notify_layout one,
                        // which this path leaves unused.
                        val remoteViewsBig = RemoteViews(context.packageName, R.layout.big_notify_quiz_layout)
                        remoteViews.setTextViewText(R.id.notify_content, question)
                        remoteViews.setTextViewText(R.id.record, context.getString(R.string.go))
                        remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_quiz_icon)

                        remoteViewsBig.setTextViewText(R.id.big_text_content, question)
                        remoteViewsBig.setTextViewText(R.id.big_answer1, answer1)
                        remoteViewsBig.setTextViewText(R.id.big_answer2, answer2)

                        after34Title = context.getString(R.string.test)
                        after34Desc = question

                        intent.putExtra("notifyFrom", "quiz")
                        intent.putExtra("notifyEntrance", "normal")
                        notificationID = NotificationService.NOTIFICATION_QUIZ_ID_INT
                        toShowNotify(context, intent, requestCode, remoteViews, remoteViewsBig, notificationID, targetShownType, after34Title, after34Desc)
                    } else {
                        NotifyStrategyHelper.flagNotifyShow(targetShownType)
                    }
                }
                // Returning here keeps the trailing toShowNotify from posting default content for
                // QUIZ. The only post for this type is the one inside the callback.
                return
            }
        }
        toShowNotify(context, intent, requestCode, remoteViews, remoteViewsBig, notificationID, targetShownType, after34Title, after34Desc)
    }

    /**
     * Builds a news notification whose icon is loaded from newsImageUrl. Only NEWS is handled; for
     * any other type the views and intent are built, but nothing is posted or flagged. The post
     * happens only when Glide delivers a non-null bitmap, so a failed load leaves neither a
     * notification nor a flag.
     */
    fun notifyNewsFunction(context: Context, targetShownType: Int, newsId: Long, title: String, newsImageUrl: String) {
        val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)
        val remoteViewsBig = RemoteViews(context.packageName, R.layout.big_notify_layout)
        val remoteViews = RemoteViews(context.packageName, R.layout.normal_news_func_notify)

        remoteViews.setTextColor(R.id.notify_content, if (NotificationService.isDarkMode(context)) Color.WHITE else Color.parseColor("#242B36"))

        var notificationID = NotificationService.NOTIFICATION_BP_ID_INT
        val intent = Intent(context, MainActivity::class.java)
        val requestCode = (System.currentTimeMillis() and 0x7fffffff).toInt()

        var after34Title: String = context.getString(R.string.app_name)
        // The headline becomes the after34 description, while the title stays the app name because
        // no branch changes it.
        var after34Desc: String = title

        when (targetShownType) {
            NotifyConstant.NEWS -> {
                remoteViews.setTextViewText(R.id.notify_content, title)

                intent.putExtra("notifyFrom", "news")
                intent.putExtra("notifyEntrance", "normal")
                notificationID = NotificationService.NOTIFICATION_NEWS_ID_INT

                // asBitmap delivers a Bitmap because RemoteViews.setImageViewBitmap needs one, and
                // override asks Glide to size it to 38 by 38 pixels.
                Glide.with(context)
                        .load(newsImageUrl)
                        .asBitmap()
                        .override(38, 38)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                if (resource != null) {
                                    remoteViews.setImageViewBitmap(R.id.icon, resource)
                                    // Everything passed here was set by the NEWS branch before the
                                    // load began. The icon is written into remoteViews just before
                                    // posting, so the posted views already contain the image.
                                    notifyNewsFunctionToShowNotify(context, intent, requestCode, remoteViews, after34Title, after34Desc, targetShownType, manager, notificationID)
                                }
                            }
                        })
            }
        }
    }

    /**
     * Detaches the tracked overlay, using the given WindowManager or, when that is null, the one
     * obtained from FitApp.app. The reference is cleared on every path, including when removeView
     * throws, for example because a close button already detached the view. After this call, no
     * overlay is tracked.
     */
    fun removeFloatingView(windowManager: WindowManager?) {
        try {
            val wM: WindowManager? =
                    windowManager
                            ?: FitApp.app?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

            if (referenceView != null) {
                // If the weak referent has been cleared, get() yields null and nothing is removed.
                referenceView?.get()?.let {
                    wM?.removeView(it)
                }
            }
            referenceView = null
        } catch (e: Exception) {
            referenceView = null
        }
    }

    /**
     * Shows the floating card for a reminder type at the top centre of the screen. Any earlier
     * overlay is removed first; then the layout is inflated and its text, background and tap
     * intent are set. Non-quiz cards are attached at once; quiz cards are attached only after
     * NotifyToFlutter supplies a question and two answers. Each card shown is logged and flagged.
     */
    fun startShowWindowOverlay(context: Context, targetType: Int) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                ?: return

        // This must run before referenceView is overwritten below; otherwise the previous overlay
        // could no longer be reached to detach it.
        removeFloatingView(windowManager)

        val view = when (targetType) {
            NotifyConstant.QUIZ -> LayoutInflater.from(context).inflate(R.layout.big_quiz_floating_layout, null)
            else -> LayoutInflater.from(context).inflate(R.layout.big_floating_window_layout, null)
        } ?: return
        referenceView = WeakReference(view)

        // WRAP_CONTENT sizes the window to the card. TYPE_APPLICATION_OVERLAY draws above other
        // apps and needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves key input to
        // whatever is underneath, and TRANSLUCENT lets the window keep transparent pixels.
        val param = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        param.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        param.x = 0
        // With TOP gravity, y is an offset down from the top edge, so the card sits 10 pixels
        // below it; an x of 0 keeps it horizontally centred.
        param.y = 10

        // The close button detaches the view directly and leaves referenceView set. The next
        // removeFloatingView call catches the failed removal and clears the reference.
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            try {
                windowManager.removeView(view)
            } catch (e: Exception) {
            }
        }
        val bigTextView = view.findViewById<TextView>(R.id.big_text_content)
        val rootView: View = view.findViewById(R.id.root_view)
        // Looked up as nullable and written with safe calls, so the record label is set only when
        // the inflated layout contains that view.
        val bigRecordView = view.findViewById<TextView?>(R.id.big_record)

        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is required when the context is not an Activity, such as a service;
        // startActivity from such a context throws without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // QUIZ has no branch here; its text and extras are set in the callback below. Any other
        // unmatched type keeps the layout's own text and carries no extras.
        when (targetType) {
            NotifyConstant.BP -> {
                intent.putExtra("notifyEntrance", "float")
                intent.putExtra("notifyFrom", "bp")
                bigTextView.text = context.getString(R.string.bp_big_notify_content)
                rootView.setBackgroundResource(R.drawable.ic_bp_floating_view_bg)
                bigRecordView?.text = context.getString(R.string.record_first_big_letter)
            }
            NotifyConstant.BS -> {
                intent.putExtra("notifyEntrance", "float")
                intent.putExtra("notifyFrom", "bs")
                bigTextView.text = context.getString(R.string.bg_big_notify_content)
                rootView.setBackgroundResource(R.drawable.ic_bg_floating_view_bg)
                bigRecordView?.text = context.getString(R.string.record_first_big_letter)
            }
            NotifyConstant.HR -> {

                intent.putExtra("notifyEntrance", "float")
                intent.putExtra("notifyFrom", "hr")
                bigTextView.text = context.getString(R.string.hb_big_notify_content)
                rootView.setBackgroundResource(R.drawable.ic_hb_floating_view_bg)
                bigRecordView?.text = context.getString(R.string.measure_first_big_letter)
            }
            NotifyConstant.WATER -> {
                intent.putExtra("notifyEntrance", "float")
                intent.putExtra("notifyFrom", "water")
                bigTextView.text = context.getString(R.string.water_big_notify_content)
                rootView.setBackgroundResource(R.drawable.ic_water_floating_view_bg)
                bigRecordView?.text = context.getString(R.string.add_water_first_big_letter)
            }
            NotifyConstant.MENTAL -> {
                // The type is read again here rather than shared with the notification path, and
                // the longer getTypeDesc text is used on the card.
                val nextType = NotifyMentalHelper.getNextType(context)
                val mentalNotifyDesc = NotifyMentalHelper.getTypeDesc(context, nextType)
                val drawableBigId = NotifyMentalHelper.getTypeBigIcon(nextType)
                intent.putExtra("notifyEntrance", "float")
                intent.putExtra("notifyFrom", "mental")
                intent.putExtra("notifyMentalType", nextType)

                bigTextView.text = mentalNotifyDesc
                rootView.setBackgroundResource(drawableBigId)
                bigRecordView?.text = context.getString(R.string.test)
            }
        }

        // For a quiz, attaching, tap handling, logging and flagging all happen only inside the
        // callback, and only when all three strings are non-empty. If any string is empty, the
        // type is still flagged without showing anything.
        if (targetType == NotifyConstant.QUIZ) {
            NotifyToFlutter.obtainQuizInfo { question, answer1, answer2 ->
                if (question.isNotEmpty() && answer1.isNotEmpty() && answer2.isNotEmpty()) {

                    bigTextView.text = question
                    view.findViewById<TextView?>(R.id.big_answer1)?.text = answer1
                    view.findViewById<TextView?>(R.id.big_answer2)?.text = answer2

                    intent.putExtra("notifyEntrance", "float")
                    intent.putExtra("notifyFrom", "quiz")

                    windowManager.addView(view, param)

                    // The listener covers the whole card. The overlay is removed even when
                    // startActivity throws, because the catch swallows the failure.
                    rootView.setOnClickListener {
                        try {
                            context.startActivity(intent)
                        } catch (t: Throwable) {
                        }
                        removeFloatingView(windowManager)
                    }
                    // Unlike the notification path, the floating log event passes no entrance
                    // argument.
                    FuncTools.logEvent(context, "app_notify_show", "floating", NotificationService.getLogTypeStr(targetType))
                    NotifyStrategyHelper.flagNotifyShow(targetType)
                } else {
                    NotifyStrategyHelper.flagNotifyShow(targetType)
                }
            }
        } else {
            // Non-quiz cards are attached right away. The tap handling, log and flag below follow
            // the same order as in the quiz callback.
            windowManager.addView(view, param)

            rootView.setOnClickListener {
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                }
                removeFloatingView(windowManager)
            }
            FuncTools.logEvent(context, "app_notify_show", "floating", NotificationService.getLogTypeStr(targetType))
            NotifyStrategyHelper.flagNotifyShow(targetType)
        }
    }

    /**
     * Shows a full-width news card whose headline is set at once, but which is attached only after
     * Glide delivers the image. The earlier overlay is removed and this view becomes the tracked
     * one before loading starts, so the callback can tell whether it has since been replaced. Only
     * NEWS sets the intent extras, and the tap target is the image rather than the card root.
     */
    fun startShowWindowOverlayForNews(context: Context, targetType: Int, newsId: Long, title: String, newsImageUrl: String) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return

        removeFloatingView(windowManager)

        val view = LayoutInflater.from(context).inflate(R.layout.big_news_floating_window_layout, null)
        referenceView = WeakReference(view)

        // MATCH_PARENT stretches the news card across the screen width, unlike the WRAP_CONTENT
        // cards of the other overlay.
        val param = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        param.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        param.x = 0
        param.y = 10

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            try {
                windowManager.removeView(view)
            } catch (e: Exception) {
            }
        }
        val titleView = view.findViewById<TextView>(R.id.big_text_title)
        val newsImageView: ImageView? = view.findViewById(R.id.img_news)

        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Any type other than NEWS leaves the title and the intent extras unset, yet the image
        // load below still runs.
        when (targetType) {
            NotifyConstant.NEWS -> {
                intent.putExtra("notifyEntrance", "float")
                intent.putExtra("notifyFrom", "news")
                titleView.text = title
            }
        }
        // If the layout has no img_news view, neither the load nor the tap listener is set up, so
        // the card is never attached.
        newsImageView?.let {
            // The bitmap is requested at 300 by 180 pixels and passed through
            // RoundedCornersTransformation with 22 dp converted by FitBaseUtil.dpToPx. A failed
            // load leaves the card unattached but still tracked until the next removeFloatingView.
            Glide.with(context)
                    .load(newsImageUrl)
                    .asBitmap()
                    .transform(RoundedCornersTransformation(context, FitBaseUtil.dpToPx(context, 22)))
                    .override(300, 180)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                            if (resource != null && referenceView?.get() === view) {
                                newsImageView.setImageBitmap(resource)
                                // The overlay is attached only after the image loads, and only if
                                // no later overlay or removeFloatingView has replaced it since.
                                windowManager.addView(view, param)
                            }
                        }
                    })
            // A tap on the image opens MainActivity with the news extras, then removeFloatingView
            // detaches the card and clears the reference.
            newsImageView.setOnClickListener {
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                }
                removeFloatingView(windowManager)
            }
        }
    }
}
