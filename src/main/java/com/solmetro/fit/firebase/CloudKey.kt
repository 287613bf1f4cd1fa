/*
 * Holds the string keys used to read Firebase Remote Config parameters through
 * FirebaseConfig.getCloudValue, where the type of the default value passed alongside chooses the
 * getter. Each constant must match a parameter name on the server or in the XML defaults resource.
 * A key that matches neither makes Remote Config return its static value (0, empty string or
 * false), not the caller's default.
 */
package com.solmetro.fit.firebase

/**
 * Firebase 云端参数 Key
 */
object CloudKey {
    /**
     * 是否开启TopOn聚合
     */
    const val TOP_ON_ENABLE = "top_on_enable"

    /**
     * 请求的广告渠道
     */
    const val REQUEST_MEDIATION_TYPE = "request_mediation_type"

    /**
     * 优先使用的广告ID
     */
    const val CLOUD_AD_FIRST_TOP_PRICE = "ad_first_top_price"

    /**
     * 次优先使用的广告ID
     */
    const val CLOUD_AD_SECOND_TOP_PRICE = "ad_second_top_price"

    /**
     * 通知设置参数
     * f_max_count: 通知最大发送数量
     * n_inter_min: 实际发送时间间隔
     * n_bs_open_inter_min : 血压开启最小时间间隔
     * n_bs_use_inter_min : 血压使用最小时间间隔
     * n_hr_open_inter_min : H率开启最小时间间隔
     * n_hr_use_inter_min : H率使用最小时间间隔
     * n_mental_open_inter_min : 心理开启最小时间间隔
     * n_mental_use_inter_min : 心理使用最小时间间隔
     * n_quiz_open_inter_min : 小测验开启最小时间间隔
     * n_quiz_use_inter_min : 小测验使用最小时间间隔
     * n_new_u_cold_min:新用户使用时间后，开始处理推送的时间间隔
     */
    const val NOTIFY_MAX_COUNT = "f_max_count"
    const val NOTIFY_INTERVAL_MINUTES = "n_inter_min"
    const val NOTIFY_BS_OPEN_INTER_MIN = "n_bs_open_inter_min"
    const val NOTIFY_BS_USE_INTER_MIN = "n_bs_use_inter_min"
    const val NOTIFY_HR_OPEN_INTER_MIN = "n_hr_open_inter_min"
    const val NOTIFY_HR_USE_INTER_MIN = "n_hr_use_inter_min"
    const val NOTIFY_MENTAL_OPEN_INTER_MIN = "n_mental_open_inter_min"
    const val NOTIFY_MENTAL_USE_INTER_MIN = "n_mental_use_inter_min"
    const val NOTIFY_QUIZ_OPEN_INTER_MIN = "n_quiz_open_inter_min"
    const val NOTIFY_QUIZ_USE_INTER_MIN = "n_quiz_use_inter_min"
    const val NOTIFY_NEW_USER_COLD_TIME = "n_new_u_cold_min"

    /**
     * Open and use interval keys for water reminders, paired the same way as the blood pressure,
     * heart rate, mental and quiz keys above.
     */
    const val NOTIFY_WATER_OPEN_INTER_MIN = "n_water_open_inter_min"
    const val NOTIFY_WATER_USE_INTER_MIN = "n_water_use_inter_min"

    /**
     * A separate open and use pair from the bs keys, so each pair is read under its own parameter
     * name.
     */
    const val NOTIFY_BP_OPEN_INTER_MIN = "n_bp_open_inter_min"
    const val NOTIFY_BP_USE_INTER_MIN = "n_bp_use_inter_min"

}
