package norravio.android.markdown.data.event

/**
 * 修改了文件名称
 */
class RenameEvent
