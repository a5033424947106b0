/*
 * Base fragment that creates a view binding in onCreateView and clears it in onDestroyView;
 * subclasses only supply the binding.
 */
package com.daldario.cloud.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/** Fragment base class holding a view binding */
@Deprecated("Will be removed in a future release")
abstract class BoundFragment<Binding : ViewBinding> : Fragment() {

    private var _binding: Binding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    protected val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding, since the fragment can outlive its view.
        _binding = null
    }

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): Binding
}
