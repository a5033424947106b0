package com.daldario.cloud.ui.structure.handlers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Deprecated("Will be removed in future release")
interface ViewModelSupplier {

    /**
     * The provider and the lifecycle owner it is tied to, kept together.
     */
    val viewModelProvider: Pair<ViewModelProvider, LifecycleOwner>

    /**
     * Gets ViewModel of type specified by [viewModelType]
     *
     * @param [viewModelType] Type of ViewModel
     */
    fun <T : ViewModel> getViewModel(viewModelType: Class<T>): T
}
