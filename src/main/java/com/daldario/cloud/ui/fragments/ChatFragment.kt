/*
 * Shows a chat conversation and sends the user's input through a MessengerEngine, and it registers
 * itself as that engine's ChatListener. The engine must be assigned before onViewCreated, which
 * attaches the listener and starts the engine if it is not active yet. Engine callbacks add
 * statements to one list, keyed by sId so that no id appears twice, and they store delivery
 * statuses in a map keyed the same way. The inner adapter draws each row from that list and map,
 * using whatever MessengerUIConfig onConfiguration last supplied. Callbacks that arrive while no
 * view exists are dropped, except for status and configuration updates, which are kept for later
 * drawing.
 */
package com.daldario.cloud.ui.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.SystemStatement
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.core.utils.intColor
import com.daldario.cloud.integration.core.ChatListener
import com.daldario.cloud.integration.core.EventStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.messenger.MessageConfig
import com.daldario.cloud.integration.messenger.MessengerEngine
import com.daldario.cloud.integration.messenger.MessengerUIConfig
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.ChatElementFactory
import com.daldario.cloud.ui.structure.elements.IncomingElementModel
import com.daldario.cloud.ui.structure.elements.SystemMessageElementModel

/**
 * The chat screen: the conversation (the user's statements, the agent's and the system's), the agent's typing, and
 * an input with a send button that is enabled while the session is started. It listens to the engine, which it starts
 * when shown.
 */
class ChatFragment : Fragment(), ChatListener {

    /**
     * Read only in onViewCreated when attaching the listener, so an engine assigned after that is
     * not hooked to this fragment. ChatController sets it right after creating the fragment.
     */
    var engine: MessengerEngine? = null

    /**
     * Rows in display order, oldest first. History is inserted at the front and new statements are
     * appended at the end.
     */
    private val statements = mutableListOf<ChatStatement>()
    /**
     * The last status reported per statement sId. It is kept even for statements not listed yet,
     * so a later row still draws with its status.
     */
    private val statuses = mutableMapOf<String, Int>()
    /**
     * Default styling until onConfiguration provides a MessengerUIConfig. Settings of any other
     * type leave it unchanged.
     */
    private var uiConfig = MessengerUIConfig()
    /**
     * Time in milliseconds of the last typing event sent. It starts at 0, so the first non-blank
     * edit always passes the interval check.
     */
    private var lastTypingSent = 0L

    private lateinit var list: ListView
    private val adapter = StatementsAdapter()
    private lateinit var typing: TextView
    private lateinit var input: EditText
    private lateinit var send: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.chat_list)!!
        typing = view.findViewById(R.id.chat_typing)!!
        input = view.findViewById(R.id.chat_input)!!
        send = view.findViewById(R.id.chat_send)!!
        list.adapter = adapter
        send.setOnClickListener { sendInput() }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val now = System.currentTimeMillis()
                // Throttles typing events to one per TYPING_INTERVAL. For example, edits at t,
                // t+3000 and t+5001 ms send events at t and t+5001 only. Clearing the field sends
                // nothing.
                if (!s.isNullOrBlank() && now - lastTypingSent > TYPING_INTERVAL) {
                    lastTypingSent = now
                    engine?.sendUserTypingEvent()
                }
            }
        })
        engine?.let {
            it.listener = this
            // An engine that is already active is not started again. Input is enabled directly
            // rather than waiting for stateChanged's Started branch.
            if (!it.isActive) it.start() else enableInput(true)
        }
    }

    override fun onDestroyView() {
        // The listener is cleared only if it is still this fragment, so a listener that was set
        // later is not dropped.
        if (engine?.listener === this) engine?.listener = null
        super.onDestroyView()
    }

    private fun sendInput() {
        val text = input.text.toString().trim()
        // Whitespace-only input is ignored and the field is left as is. Otherwise the trimmed text
        // is sent.
        if (text.isEmpty()) return
        input.setText("")
        val statement = OutgoingStatement(text, SystemUtil.generateTimestamp(), null as String?)
        // The statement is shown locally before posting. With no engine it is shown but not
        // posted.
        add(statement)
        engine?.post(statement)
    }

    private fun enableInput(enabled: Boolean) {
        input.isEnabled = enabled
        send.isEnabled = enabled
    }

    private fun add(statement: ChatStatement) {
        // A statement whose sId is already listed is ignored, so a repeated delivery of the same
        // id shows only once.
        if (statements.any { it.sId == statement.sId }) return
        statements.add(statement)
        adapter.notifyDataSetChanged()
        // Scrolls to the newest row after each append.
        list.setSelection(statements.size - 1)
    }

    override fun stateChanged(prevState: String, state: String, data: Any?) {
        // Without a view, the lateinit views are either uninitialized or belong to a destroyed
        // layout, so the state change has no effect on the screen. The system notice is not kept
        // for later.
        if (view == null) return
        when (state) {
            StateEvent.Started -> {
                enableInput(true)
                add(SystemStatement(getString(R.string.chat_conversation_started)))
            }
            // All three states disable input and hide typing, but only Ended adds a visible
            // notice.
            StateEvent.Ended, StateEvent.Disconnected, StateEvent.Unavailable -> {
                enableInput(false)
                typing.visibility = View.GONE
                if (state == StateEvent.Ended) add(SystemStatement(getString(R.string.chat_conversation_ended)))
            }
        }
    }

    /**
     * The UI config is stored even without a view, so rows drawn later use it. The placeholder is
     * applied only while a view exists, and a null translation leaves the hint unchanged.
     */
    override fun onConfiguration(settings: ChatSettings) {
        (settings.uiSettings as? MessengerUIConfig)?.let { uiConfig = it }
        if (view != null) settings.translate("inputMessagePlaceholder", null)?.let { input.hint = it }
    }

    override fun messageArrived(chatStatement: ChatStatement) {
        // EventStatements carry no displayable row and are skipped.
        if (view == null || chatStatement is EventStatement) return
        add(chatStatement)
    }

    /**
     * History: the statements not shown yet go above the ones shown.
     */
    override fun messageArrived(chatStatements: List<ChatStatement>) {
        if (view == null) return
        // Keeps only non-event statements whose sId is not shown yet. For example, with [C, D]
        // shown and history [A, B, C], the list becomes [A, B, C, D]. There is no scroll, so the
        // view stays near the newest rows.
        val older = chatStatements.filter { statement -> statement !is EventStatement && statements.none { it.sId == statement.sId } }
        if (older.isEmpty()) return
        statements.addAll(0, older)
        adapter.notifyDataSetChanged()
    }

    override fun messageStatusChanged(message: ChatStatement, status: Int) {
        statuses[message.sId] = status
        // Redraws only when the statement is listed. Otherwise the status waits in the map.
        if (view != null && statements.any { it.sId == message.sId }) adapter.notifyDataSetChanged()
    }

    override fun showTypingIndicator() {
        if (view != null) typing.visibility = View.VISIBLE
    }

    override fun hideTypingIndicator() {
        if (view != null) typing.visibility = View.GONE
    }

    override fun onError(error: NRError) {
        android.util.Log.e("ChatFragment", "chat error: $error")
    }

    /**
     * Reads statements, statuses and uiConfig directly, so each change needs notifyDataSetChanged
     * to show.
     */
    private inner class StatementsAdapter : BaseAdapter() {
        override fun getCount(): Int = statements.size

        override fun getItem(position: Int): ChatStatement = statements[position]

        /**
         * The id is the position, so ids shift when history is inserted at the front.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled FrameLayout, or builds one with a single TextView child that
            // getChildAt(0) relies on. Padding values are in pixels.
            val frame = convertView as? FrameLayout ?: FrameLayout(parent.context).apply {
                setPadding(0, 6, 0, 6)
                // Stores the TextView's default text colors in its tag, so a recycled row can get
                // them back when the config has no font color.
                addView(TextView(parent.context).apply { setPadding(24, 12, 24, 12); tag = textColors })
            }
            val element = ChatElementFactory.create(statements[position])
            // A statement with no reported status gets -1.
            element.setStatus(statuses[element.eId] ?: -1)
            val text = frame.getChildAt(0) as TextView
            val config: MessageConfig
            val gravity: Int
            // System rows are centered, incoming rows go to the start side, and every other
            // element is treated as outgoing and placed at the end side.
            when (element) {
                is SystemMessageElementModel -> { config = uiConfig.systemUI; gravity = Gravity.CENTER_HORIZONTAL }
                is IncomingElementModel -> { config = uiConfig.incomingUI; gravity = Gravity.START }
                else -> { config = uiConfig.outgoingUI; gravity = Gravity.END }
            }
            // Only status -3 appends the failed label to the content.
            val failed = element.status() == -3
            text.text = if (failed) "${element.elemContent} (${getString(R.string.chat_message_failed)})" else element.elemContent
            text.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
            text.textSize = config.messageFontSize.toFloat()
            // Background and text color are set or reset on every bind because views are recycled.
            // A null color clears the background, and a null font color restores the saved default
            // colors.
            config.messageColor?.let { text.setBackgroundColor(it.intColor) } ?: run { text.background = null }
            config.messageFontColor?.let { text.setTextColor(it.intColor) } ?: text.setTextColor(text.tag as ColorStateList)
            return frame
        }
    }

    companion object {
        /**
         * Minimum gap in milliseconds between two typing events.
         */
        private const val TYPING_INTERVAL = 5_000L
    }
}
