/*
 * Defines the Capa values for optional TV functions that fragments test with isCapaSupported and
 * pass to handleCapability.
 */
package com.jallaza.remotec.ui.capability;

// list of function for TV supports
public class Capability {
    public enum Capa {
        CAPA_MYAPPS,
        CAPA_RATIO,
        CAPA_RECORD,
        CAPA_AVMODE,
        CAPA_ECO,
        CAPA_PIP,
        CAPA_PIP_MINUS,
        CAPA_PIP_PLUS,
        CAPA_FAV,
        CAPA_LIVETV,
        CAPA_MARK,
    };
}
