package norravio.android.markdown.data.event

// 登录事件
data class LoginEvent(val loginResult: Int)
