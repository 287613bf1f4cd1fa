package com.solmetro.fit.topon

/**
 * Apart from CODE_SUCCESS, all codes are negative. -1000x are load and network failures, and
 * -200xx are readiness, display and configuration failures. AD_NOT_LOADED also covers expiry,
 * while AD_EXPIRED is specific.
 */
object ErrorCodes {

    /** 请求成功 */
    const val CODE_SUCCESS = 200

    /** 无网络 */
    const val NO_NETWORK = -10001

    /** 广告加载失败 */
    const val FAILED_TO_LOAD = -10003

    /** 广告加载超时 */
    const val AD_LOAD_TIMEOUT = -10004

    /** 网络初始化失败 */
    const val NETWORK_INITIALIZATION_FAILED = -20008
    /** 广告未加载或者已过期 */
    const val AD_NOT_LOADED = -20009
    /** 广告过期 */
    const val AD_EXPIRED = -20010
    /** 该 adapter 为空。例如没有该广告源 */
    const val ADAPTER_NULL = -20011
    /** 广告不能显示 */
    const val AD_FAILED_TO_SHOW = -20012
    /** 广告显示超时 */
    const val AD_SHOW_TIMEOUT = -20013
    /** 广告位未开放。 */
    const val AD_SWITCH_OFF = -20014
    /** 不支持的操作*/
    const val UNSUPPORTED_OPERATION = -20015
    /** 广告未准备好 */
    const val AD_NOT_READY = -20016
    /** 开屏广告容器 id 值无效 */
    const val OPEN_AD_CONTAINER_ID_LESS_THAN_ZERO = -20017
    /** 开屏广告容器不是 ViewGroup */
    const val OPEN_AD_CONTAINER_NOT_VIEW_GROUP = -20018
    /** 不支持自渲染 banner */
    const val NATIVE_EXPRESS_AD_NOT_SUPPORTED = -20019
    /** 原生广告的物料返回 null */
    const val NATIVE_AD_MATERIAL_IS_NULL = -20020
    /** 没有已缓存的广告的 offer */
    const val NO_CACHED_AD = -20021
    /** 广告位未开放 */
    const val POSITION_AD_SWITCH_OFF = -20022
    /** 在后台调用了广告的 show 函数 */
    const val APP_IN_BACKGROUND = -20023
    /** 插屏广告显示 X 秒内不应该再显示 */
    const val INTERSTITIAL_SHOW_INTERVAL_LIMIT = -20024
    /** 广告位策略为空 */
    const val ATAD_INFO_IS_NULL = -20025
    /** activity 正在结束或者已经结束 */
    const val ACTIVITY_FINISHING_OR_DESTROYED = -20026
    /** 重试达到最大次数 */
    const val REACHED_MAX_RETRY_COUNT = -20027
    /** 等待重试管理被取消 */
    const val WAIT_RETRY_CANCELLED = -20028
}
