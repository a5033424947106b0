/*
 * Deprecated holder for option styling: a StyleConfig that starts with every field null, and a
 * content-adapter transform that by default returns its argument unchanged.
 */
package com.daldario.cloud.ui.structure.configuration

import com.daldario.cloud.ui.views.adapters.ExtendedBubbleContentUIAdapter

@Deprecated("Will be removed in future release")
class PersistentOptionsUIProvider: UIProvider<UIInfoFactory, Unit, Unit>() {
    var optionsStyleConfig: StyleConfig = StyleConfig.empty()
    var contentStyleConfig: (ExtendedBubbleContentUIAdapter) -> ExtendedBubbleContentUIAdapter = { it }
    override var overrideFactory: UIInfoFactory = object : UIInfoFactory {}
}
