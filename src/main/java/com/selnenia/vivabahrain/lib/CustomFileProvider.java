/*
 * Subclass of FileProvider adding no behaviour of its own.
 */
package com.selnenia.vivabahrain.lib;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {

}
