/*
 * Shows a bottom-sheet menu whose rows come from items collected by Builder and held only in
 * memory. The rows are inflated into the container once the view exists. Tapping a row runs its
 * action and then closes the sheet.
 */
package com.daldario.cloud.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.daldario.cloud.ui.databinding.BottomSheetMenuBinding
import com.daldario.cloud.ui.databinding.MenuItemBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

@Deprecated("Will be removed in a future release")
class MenuBottomSheetFragment() : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that span.
     */
    private var _binding: BottomSheetMenuBinding? = null
    private val binding get() = _binding!!

    private val menuItems = mutableListOf<MenuItem>()

    /**
     * Returns a copy, so callers cannot change the menu.
     */
    val items: List<MenuItem>
        get() = menuItems.toList()

    class Builder {
        private val menuItems = mutableListOf<MenuItem>()

        @Suppress("unused")
        fun addItem(id: String, title: String, icon: Int? = null, isEnabled: Boolean = true, onClick: () -> Unit): Builder {
            menuItems.add(MenuItem(id, title, icon, isEnabled, onClick))
            return this
        }

        fun build(): MenuBottomSheetFragment = MenuBottomSheetFragment(menuItems)
    }

    /**
     * Copies the builder's items, so later addItem calls on that builder do not change an already
     * built sheet.
     */
    private constructor(items: Collection<MenuItem>): this() {
        menuItems.addAll(items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The items and their actions are not saved, so a sheet that the system re-creates is closed.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BottomSheetMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMenu()
    }

    private fun setupMenu() {
        // Clears earlier rows so a re-created view does not show duplicates.
        binding.menuContainer.removeAllViews()

        menuItems.forEach {
            binding.menuContainer.addView(createMenuItem(it))
        }
    }

    private fun createMenuItem(menuItem: MenuItem): View {
        return MenuItemBinding.inflate(layoutInflater).apply {
            menuItem.icon?.let {
                icon.setImageResource(it)
            }
            title.setText(menuItem.title)
            root.isEnabled = menuItem.isEnabled
            // Disabled rows are drawn at half opacity.
            root.alpha = if (menuItem.isEnabled) 1.0f else 0.5f
            // The action runs before the sheet is dismissed.
            root.setOnClickListener {
                menuItem.onClick()
                dismiss()
            }
        }.root
    }

    data class MenuItem(
        val id: String,
        val title: String,
        val icon: Int?,
        val isEnabled: Boolean = true,
        val onClick: () -> Unit
    )

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val TAG = "MenuBottomSheet"
    }
}
