package ixrerex.core;

import java.util.HashMap;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class ModelAssetMap {
    /**
     * Asset names needed per model type: two for DOCFINDER, one for IXREREX_LIVENESS. The map is a
     * mutable HashMap.
     */
    public static final HashMap modelAssets = MapsKt.hashMapOf(TuplesKt.to(ModelType.DOCFINDER, new String[]{"docfinderModel", "classifierOnDeviceV2"}), TuplesKt.to(ModelType.IXREREX_LIVENESS, new String[]{"livenessAssets"}));
}
