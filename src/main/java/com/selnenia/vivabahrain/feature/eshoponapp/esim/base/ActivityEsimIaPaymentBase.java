/*
 * Empty abstract subclass adding no members to Ekyc2ActivityBase.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.base;

import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;

public abstract class ActivityEsimIaPaymentBase extends Ekyc2ActivityBase {
}
