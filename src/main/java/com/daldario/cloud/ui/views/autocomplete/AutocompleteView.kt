/*
 * Wraps an autocomplete input in a FrameLayout whose background image follows the dropdown: one
 * shape while it opens below or above, another when it is closed. setAutocomplete gives the
 * provider to the input and turns its open, dismiss and selection events into background changes
 * and calls on listener. Setting text replaces the input's content and moves the cursor to the end
 * shortly afterwards. Setting uiConfig pushes it to the inner views and reapplies padding, margin
 * and background.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.text.Spannable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import com.daldario.cloud.core.utils.findOptionalIncSelf
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.AutocompleteViewBinding
import com.daldario.cloud.ui.structure.providers.AutocompleteProvider

open class AutocompleteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Also installed as the input's error listener, so one object receives both selection and
     * error events.
     */
    open var listener: AutocompleteListener? = null
        set(value) {
            field = value
            binding.inputView.errorListener = listener
        }
    protected var binding: AutocompleteViewBinding = AutocompleteViewBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Reads text when it runs, so the cursor lands at the end of whatever the input holds at that
     * moment.
     */
    val runnable = Runnable { binding.inputView.setSelection(text.length) }
    /**
     * Writing goes through positionCursorInInputView instead of assigning the input directly.
     */
    var text: CharSequence
        get() = binding.inputView.text
        set(value) {
            positionCursorInInputView(value)
        }
    open var uiConfig: AutocompleteViewUIConfig = AutocompleteViewUIConfig(context)
        get() = field
        set(value) {
            field = value
            binding.inputView.uiConfig = uiConfig
            binding.inputContainer.uiConfig = uiConfig
            updateUI()
        }
    var autocompleteEnabled: Boolean
        get() = binding.inputView.autocompleteEnabled
        set(value) {
            binding.inputView.autocompleteEnabled = value
        }

    private var imageBack: ImageView? = null

    init {
        if (layoutParams == null) {
            // if layout params are not set yet, default to MATCH_PARENT, WRAP_CONTENT
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // The back image gets a generated id and becomes the dropdown anchor. If it is not found,
        // the anchor falls back to the resource id.
        imageBack = findOptionalIncSelf<ImageView>(this, R.id.back_image)?.also { imageView ->
            imageView.id = ViewCompat.generateViewId()
        }
        binding.inputView.setDropDownAnchor(imageBack?.id ?: R.id.back_image)
    }

    /**
     * Resetting to the closed background means a view detached while its dropdown was open does
     * not keep the open shape.
     */
    override fun onDetachedFromWindow() {
        // reset the background image
        updateCloseBack()
        super.onDetachedFromWindow()
    }

    /**
     * A null provider also clears the dropdown listener, which stops both the background changes
     * and selection forwarding.
     */
    fun setAutocomplete(autocompleteProvider: AutocompleteProvider?) {
        binding.inputView.setAProvider(autocompleteProvider)
        binding.inputView.setListener(autocompleteProvider?.let {
            object : CustomedAutocompleteTextView.DropdownListener {
                override fun onOpen(upperDropdown: Boolean?) {
                    Log.v("autocomplete", "got onOpen event upperDropdown = $upperDropdown")
                    updateOpenBack(upperDropdown)
                }

                override fun onDismiss() {
                    Log.v("autocomplete", "got dropdown dismiss event")
                    updateCloseBack()
                }

                override fun onSelection(selected: Spannable) {
                    Log.v("autocomplete", "got selection event $selected")
                    listener?.onSelection(selected)
                }
            }
        })
    }

    /**
     * Changes background when dropdown is open, depending on whether it shows above or below
     */
    private fun updateOpenBack(upperDropdown: Boolean?) {
        // true selects belowPopupBackground, and false or null selects abovePopupBackground.
        imageBack?.setImageDrawable(if (upperDropdown == true) uiConfig.belowPopupBackground else uiConfig.abovePopupBackground)
    }

    /**
     * Changes background when dropdown is not open
     */
    private fun updateCloseBack() {
        imageBack?.setImageDrawable(uiConfig.noPopupBackground)
    }

    private fun positionCursorInInputView(text: CharSequence) {
        // Cancelling the pending runnable first means several quick writes move the cursor only
        // once, 10 ms after the last one.
        binding.inputView.removeCallbacks(runnable)
        binding.inputView.setText(text)
        binding.inputView.postDelayed(runnable, 10)
    }

    open fun clear() {
        binding.inputView.clear()
    }

    protected open fun updateUI() {
        // reset the background image
        updateCloseBack()
        // Padding and margin are applied only when they have exactly four entries. The margin cast
        // holds for the LinearLayout.LayoutParams set as the default in init.
        uiConfig.padding.takeIf { it.size == 4 }?.let { padding ->
            binding.inputViews.setPadding(padding[0], padding[1], padding[2], padding[3])
        }
        uiConfig.margin.takeIf { it.size == 4 }?.let { margin ->
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin[0], margin[1], margin[2], margin[3])
        }
        binding.inputView.uiConfig = uiConfig
        binding.inputContainer.uiConfig = uiConfig
    }
}
