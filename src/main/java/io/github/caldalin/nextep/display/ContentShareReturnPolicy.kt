/*
 * Decides when a share flow has come back from a share screen and stayed put long enough to act.
 * Each isReady call updates flags that record leaving the original activity or seeing a WeChat
 * picker, and a ready result needs an allowed return plus canExchange held continuously for
 * settleMs. reset clears this state between flows.
 */
package io.github.caldalin.nextep.display

internal class ContentShareReturnPolicy(private val settleMs: Long = 1_200L) {
    data class Activity(val packageName: String, val className: String)

    private var shareScreenObserved = false
    private var wechatPickerObserved = false
    private var returnActivity: Activity? = null
    private var returnSince: Long? = null

    fun reset() {
        shareScreenObserved = false
        wechatPickerObserved = false
        returnActivity = null
        returnSince = null
    }

    fun isReady(
        original: Activity,
        current: Activity,
        canExchange: Boolean,
        now: Long,
    ): Boolean {
        // Any different activity, even a single call's worth, marks the share screen as seen, and
        // the flag stays set until reset.
        if (current != original) shareScreenObserved = true
        val wechatFlow = original.packageName == WECHAT_PACKAGE &&
            current.packageName == WECHAT_PACKAGE
        val pickerVisible = wechatFlow && current.className in WECHAT_PICKERS
        if (pickerVisible) wechatPickerObserved = true
        // Within WeChat, opening the chat screen after a picker counts as a return. Otherwise the
        // current activity must be the original again with no picker showing.
        val mayExchange = (wechatFlow && wechatPickerObserved && current.className == WECHAT_CHAT) ||
            (shareScreenObserved && current == original && !pickerVisible)

        // A single failing call clears the timer, so the settle period must be unbroken.
        if (!mayExchange || !canExchange) {
            returnActivity = null
            returnSince = null
            return false
        }
        // The settle timer restarts whenever the returned-to activity changes.
        if (returnActivity != current) {
            returnActivity = current
            returnSince = now
        }
        // With the default 1_200 ms, a return first seen at now=5000 becomes ready from now=6200.
        return now - checkNotNull(returnSince) >= settleMs
    }

    private companion object {
        const val WECHAT_PACKAGE = "com.tencent.mm"
        const val WECHAT_CHAT = "com.tencent.mm.ui.chatting.ChattingUI"
        val WECHAT_PICKERS = setOf(
            "com.tencent.mm.ui.transmit.MsgRetransmitUI",
            "com.tencent.mm.ui.transmit.SelectConversationUI",
        )
    }
}
