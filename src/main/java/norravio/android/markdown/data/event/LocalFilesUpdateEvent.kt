package norravio.android.markdown.data.event

/**
 * 本地目录中的文件发生了变动
 */
class LocalFilesUpdateEvent
