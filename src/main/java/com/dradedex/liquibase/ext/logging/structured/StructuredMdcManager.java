/*
 * Keeps MDC values per thread in an insertion-ordered map. Each put overload stores the raw object
 * under its key, replacing any earlier value, and getAll exposes a read-only view of the calling
 * thread's map.
 */
package com.dradedex.liquibase.ext.logging.structured;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.MdcObject;

public class StructuredMdcManager implements MdcManager {
    /**
     * Each thread gets its own map on first access; clear drops it, so the next access creates a
     * new empty one.
     */
    private static final ThreadLocal<Map<String, Object>> mdc = ThreadLocal.withInitial(LinkedHashMap::new);

    @Override
    public MdcObject put(String key, String val) {
        return put(key, (Object) val);
    }

    public MdcObject put(String key, Map<String, String> values) {
        return put(key, (Object) values);
    }

    public MdcObject put(String key, CustomMdcObject object) {
        return put(key, (Object) object);
    }

    private MdcObject put(String key, Object obj) {
        mdc.get().put(key, obj);
        return new MdcObject(key, obj);
    }

    public void remove(String key) {
        mdc.get().remove(key);
    }

    @Override
    public void clear() {
        mdc.remove();
    }

    public int getPriority() {
        // Priority 10 with a valid Pro license, otherwise -1.
        return LicenseServiceUtils.isProLicenseValid() ? 10 : -1;
    }

    @Override
    public Map<String, Object> getAll() {
        // A view rather than a copy, so later puts on the same thread show through it.
        return Collections.unmodifiableMap(mdc.get());
    }
}
