package norravio.android.markdown.data.event

/**
 * 备份失败事件
 */
class BackUpFailEvent
