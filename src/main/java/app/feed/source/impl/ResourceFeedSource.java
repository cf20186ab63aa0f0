/*
 * Abstract feed source whose tab names come from a StringTable held in the strings field, and
 * whose limits are fixed per message type. getTabNamesByMode and getTabNames read that table
 * directly. The constructor leaves strings null, so a StringTable must be assigned before either
 * method is called. The constructor records the runtime class's simple name, and reset does
 * nothing; kind, availability, update and fetch stay abstract for subclasses.
 */
package app.feed.source.impl;

import android.content.Context;

import app.feed.source.FeedSource;
import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

public abstract class ResourceFeedSource extends FeedSource {

    /**
     * getClass() is resolved on the object being built, so this holds the concrete subclass's
     * simple name, not this abstract type's. A subclass named Foo stores "Foo".
     */
    public final String className;
    /**
     * The tab-name methods return this table's own arrays rather than copies. A caller that writes
     * into a returned array changes what later calls see.
     */
    public StringTable strings;

    public ResourceFeedSource() {
        this.className = getClass().getSimpleName();
    }

    /**
     * Picks a list by mode: 4 returns the 40 messages, 5 the 31 descriptions, and 6 the 41 hints.
     * Every other mode, including 1 to 3 and negative values, gets a one-element array.
     */
    @Override
    public String[] getTabNamesByMode(final Context context, int messageType) {
        switch (messageType) {
            case 4:
                return strings.messages;
            case 5:
                return strings.descriptions;
            case 6:
                return strings.hints;
            default:
                // A fresh array holding one decoded string is built on every call, so changing it
                // never touches the table.
                return new String[]{ObfuscatedStrings.getInstance().decode("OZ1fZJnFzcCchtVUEJkWURhRH5hXW91XWhUWBJVEawkSct1B")};
        }
    }

    /**
     * Returns the table's 4 labels. getSectionNames and describe keep the FeedSource defaults of
     * an empty array and null.
     */
    @Override
    public String[] getTabNames(final Context context) {
        return strings.labels;
    }

    /**
     * Fixed limits: type 3 gives 6, type 1 gives 4, and type 2 gives 5. Any other value, including
     * 0 and negatives, gives 10001. All of these replace the FeedSource default of 0.
     */
    @Override
    public int getLimit(int messageType) {
        switch (messageType) {
            case 3:
                return 6;
            case 1:
                return 4;
            case 2:
                return 5;
            default:
                return 10001;
        }
    }

    /**
     * Empty, so a reset leaves the strings table and every field inherited from FeedSource as it
     * was.
     */
    @Override
    public void reset() {
    }

    /**
     * Every list is built by field initializers when an instance is constructed. That means 3
     * titles from localized resources and 4 + 41 + 31 + 40 = 116 entries passed through decode, so
     * each new StringTable makes 116 decode calls. Each instance gets its own public, mutable
     * arrays.
     */
    public static class StringTable {

        /**
         * Resolved through the application instance, which must already be set when the table is
         * built; otherwise construction throws NullPointerException. The order here fixes each
         * title's index from 0 to 2.
         */
        public String[] titles = new String[]{
                CustomApplication.instance.getLocalizedString(R.string.aorlspetectrdhlia_),
                CustomApplication.instance.getLocalizedString(R.string.clrahda_omebuelpl),
                CustomApplication.instance.getLocalizedString(R.string.clrthda_oeetleipl)
        };
        /**
         * Four entries returned whole by getTabNames, so a tab count taken from it is 4, and
         * positions 0 to 3 follow this order.
         */
        public String[] labels = new String[]{
                ObfuscatedStrings.getInstance().decode("JlVdUxCRkFSfvNgUEJ0VL0kRVwkWW9lDW1UVB9gRN10HOwQU"),
                ObfuscatedStrings.getInstance().decode("TYlfb9iEhNSeptFBEVkWIQhRSsBVW9lCSpUVBxlQachFUh1V"),
                ObfuscatedStrings.getInstance().decode("bMAfIo3QzEXfpZQUEJkWOQhRCpRXW9lCE0UBBhwQAFBGJk1B"),
                ObfuscatedStrings.getInstance().decode("dYVeIsHRzIXesNFUENhVMQhRHpkDW9VDDgRVBpQRI1UTOw1V")
        };
        /**
         * 41 entries returned for mode 6. Position in the array is the only index callers get, so
         * inserting an entry in the middle shifts every later position.
         */
        public String[] hints = new String[]{
                ObfuscatedStrings.getInstance().decode("PVALU5yQpZSc+AwBER0Aa1kRXgUVW9FWU1EUBtFELdRHMgFV"),
                ObfuscatedStrings.getInstance().decode("PBAKex3ExESL9UlUEN0BZRhRAtUCW9VWexkAB9AQYwETIwlA"),
                ObfuscatedStrings.getInstance().decode("SMAdPwHRysXKgJ1VEJUVLchRLlhCW9lXC80VBhwEJJ0HfdVV"),
                ObfuscatedStrings.getInstance().decode("SIAdYtXE0Enf6IFWEp0AddhRHxEWW91XStRBBx1EaABSbxFU"),
                ObfuscatedStrings.getInstance().decode("ZYFLYxyEycCf6olUEZhBdRhRDh0WW91VXdBVB9QQYYkScxwB"),
                ObfuscatedStrings.getInstance().decode("eAAKdJnQgdCcotVVEtUAPQhRFlBWW91VXx0VBpATawETY9VU"),
                ObfuscatedStrings.getInstance().decode("cUFdO4XSjBnLqdgVEFkBUxkRS8hWW91Ve9kUB5FRIVRGJ0wW"),
                ObfuscatedStrings.getInstance().decode("OFVebliFpVnLpd1VEZEAdRhRV0BXW9VWT5RBB91Rf00FPklB"),
                ObfuscatedStrings.getInstance().decode("PN1KMMHQ2EnLqBlAEtEAbdhRF9xDW9VCfhkAB9wFaY0GOolA"),
                ObfuscatedStrings.getInstance().decode("IRQea9SFnRHLrZAUEFEBPwkRQgBXW9VXH8xUB1lRKJUGfxwU"),
                ObfuscatedStrings.getInstance().decode("ZMAebJnFkRCf9QVWEp0UJQhRC9BVW9VDDkBUBl1FPJUHV5lA"),
                ObfuscatedStrings.getInstance().decode("eQQKLsXRiZHLoVVWEFhVOwkRCx0DW91VD0EVBhwFMNUGV5QV"),
                ObfuscatedStrings.getInstance().decode("YQlLblnQgF3evtFBEB0Wf1kRH9xXW91XWpBABJlFPJBTZ91U"),
                ObfuscatedStrings.getInstance().decode("fQ1ealXFyEHL7AQUEFRAPchRD9UWW9VDTphAB1FEKVxTLklW"),
                ObfuscatedStrings.getInstance().decode("JVgfbx3Eodif8EAVEZUVO0kRKhxXW9lWSxxUBlQRNZRGUlgB"),
                ObfuscatedStrings.getInstance().decode("NhFeUNXQmNXe5MAUEJkVIchRE1UCW9VWC8kVB91RdARHMg1U"),
                ObfuscatedStrings.getInstance().decode("fQFeYx3EiBXf8MFUENxVeRhRBtkWW9lWRtRBBlATLNETVdlB"),
                ObfuscatedStrings.getInstance().decode("PdlLZ1HSnJnehBwAEZEUURhRV8BWW91CUhkAB9QEMZxHJsQV"),
                ObfuscatedStrings.getInstance().decode("ZEFLJsXElJHchVVBEZ0BeRhRWwUXW9lXfxxABlQEJVRGbZFA"),
                ObfuscatedStrings.getInstance().decode("ZUVfdxyQiZyfrNVWENBVddhRV0RVW9VXexBABJFEfUkFddFU"),
                ObfuscatedStrings.getInstance().decode("eU1fOI3Q1ASLqVVBEdxAYdhRWwkXW9VWDsBVBlATAJhHPkgU"),
                ObfuscatedStrings.getInstance().decode("NN1LftiQxcnKsFlUEpEUbxkRCp0WW9FXU1UBB1gQccBHc11B"),
                ObfuscatedStrings.getInstance().decode("bI1eVp3ElZnLqdVWEZkVJ0kRKhBVW9lWTh0BBlwEPVEGP41W"),
                ObfuscatedStrings.getInstance().decode("NVgfJgyEoRSf6UFAEBEVLchRHxhWW91VRdxUB9FFaUhGIsVV"),
                ObfuscatedStrings.getInstance().decode("IdAfOwSQpZHevd1VEdxUZdhRXsxDW91XW1RUBlFELRkHMoAV"),
                ObfuscatedStrings.getInstance().decode("SglLdhXExInetdAWEZkVfRhRRohWW9lDSdhABtFFLZ0TapwB"),
                ObfuscatedStrings.getInstance().decode("dYVdL8yEpJXcpFFBEZxAddhRRYBWW91CHwBUBxlFLRkHIwlW"),
                ObfuscatedStrings.getInstance().decode("cQ1Ld9SExMifuZ1VEt0WV1kRHdhDW9FXWxxAB1VTKZBHJklU"),
                ObfuscatedStrings.getInstance().decode("SUQdY9SS2EScgdgAEt0WJ0kRHdhCW9VXQdxABpgFAJEGY9VV"),
                ObfuscatedStrings.getInstance().decode("KhVed1HQmpHevZVBEZ0WIQhRE9EWW9lCVhBUBtFTA10TUtFV"),
                ObfuscatedStrings.getInstance().decode("SAQdMsCSgpXLoRAUER0VMQhRB9UVW91VAYRWB9wELJBGfZVV"),
                ObfuscatedStrings.getInstance().decode("SgFdfxSQ2oXKtBVWEp0AdxkRCxhWW9FWSxRWB9VROJkGPwgB"),
                ObfuscatedStrings.getInstance().decode("Sc1eIwCFidCL7YFAEFxUJQhRGZRVW9lVAo0UBxVTIVBTctwB"),
                ObfuscatedStrings.getInstance().decode("aUAKL4XE2cyehFwBEdxWd1kRA5RXW9lXDkBAB5VTc0kHMglW"),
                ObfuscatedStrings.getInstance().decode("JJQeJIHRzAXevNlAENBBdxkRXYhCW9VXEwhABNFTMFxFV5QB"),
                ObfuscatedStrings.getInstance().decode("fQFdOsSSopXerdAAEFkWPchRX8RDW9lDXhBBBJ1ELB0Gf5QU"),
                ObfuscatedStrings.getInstance().decode("KZVeY5nEzMifodQVERhBcxkRV0UDW91VTlxABxFRMdhGZlQB"),
                ObfuscatedStrings.getInstance().decode("Pl1fIonEycyegF1AEB0BaxkRQsRVW9VXFwUUB1gQBZEHIw1B"),
                ObfuscatedStrings.getInstance().decode("IZVeZtnRjRifsNwAERBUd1kRDxkDW9VDAYxABlQRONkSPowB"),
                ObfuscatedStrings.getInstance().decode("ekVdZ1nRyQne9MQVEFBVLQhRG9UXW9VXAsxVBlATIxEHad1W"),
                ObfuscatedStrings.getInstance().decode("PF1KPoXQhpnL+EFUENBULchRKtEXW9VCD4RWB9FFAFRHI4gB"),
        };
        /**
         * 31 entries returned for mode 5. Nothing in this class ties this length to the values
         * returned by getLimit.
         */
        public String[] descriptions = new String[]{
                ObfuscatedStrings.getInstance().decode("ac1eY5XFgVHLpJ1UEdUAe1kRWgRVW91CQlRWBNVTcw0Sdl1U"),
                ObfuscatedStrings.getInstance().decode("eMwLb1nR2EiLsRgVEFxBZxkRWkxDW91XehBBB5FFKR0HZ5AA"),
                ObfuscatedStrings.getInstance().decode("cMwKZhSR0MXf7Y1AEZUAIchRWsBCW9lXfhhUB5QEAVEHMw1V"),
                ObfuscatedStrings.getInstance().decode("aEFff5yEzcSLpJlUERkVMQhRBtECW91XWhRWBJlQP10FMswU"),
                ObfuscatedStrings.getInstance().decode("cU1eZxiFgdCf7EFVERhVedhRQ0UCW91XQdRBBpQEJR0FcdlU"),
                ObfuscatedStrings.getInstance().decode("OF1LIsiRoRCL7EwAEF0Va1kRHlhCW9lCDoUUB9FEAFBTP4gU"),
                ObfuscatedStrings.getInstance().decode("ONlLUtSR1oXKsBlAENRUPwkRRwEVW9lDexxVBpAQBBhGIwQV"),
                ObfuscatedStrings.getInstance().decode("YMALZhXFjZnKtNlAEpkUPwkRH1hWW9FWFsRWBpVEPBxSd9lW"),
                ObfuscatedStrings.getInstance().decode("TYVeatXR2YiL8cgAEB0WbdhRC5RCW9lVHs0BBtVEJVkFVx1U"),
                ObfuscatedStrings.getInstance().decode("bMgfa5nQhpXK6sFUEFhUa1kRAxRDW9FWXhxABpATNZESc5gU"),
                ObfuscatedStrings.getInstance().decode("KNFdIwCFnFHfvZQWEF0AO0kRKthXW9lVFgEUB5AFLdxSclgU"),
                ObfuscatedStrings.getInstance().decode("dcFKbtXEgNXcgdwBEZ0WMQhRR8EVW9lCEsBBBlgFcIESJslU"),
                ObfuscatedStrings.getInstance().decode("TMgebxSRpNHeupFAEZRVdRhRKdxWW91CStBBB5wFYcxHUd1U"),
                ObfuscatedStrings.getInstance().decode("ecleM8nQ1cSK8Y1AEd0VO0kRXwUCW9lXWpBBBpwRfUhGapwB"),
                ObfuscatedStrings.getInstance().decode("fUweZtHRodCcrVFAENkWYxkRF1kWW9lXDo0ABt1QJZUTVxgU"),
                ObfuscatedStrings.getInstance().decode("bUQeeliFmRnKrNFVEZEBLQhRFxkDW9lDe9xUBlQRcUxTYtwV"),
                ObfuscatedStrings.getInstance().decode("SkleIgXQjRiKtRVVEZhUbdhRLhhCW9FXf9RWBtVTccUGLwgV"),
                ObfuscatedStrings.getInstance().decode("eMgLcxyRjByfsdFVER0BURhRElRVW91VXtxVB5ATABxGc91U"),
                ObfuscatedStrings.getInstance().decode("aQwKa1HRppHeqdlUEREBY1kRB9EXW9lVUtEWB5VEfAxGadlB"),
                ObfuscatedStrings.getInstance().decode("bAwfdlyEyoXfpVVBEJEBUxkRWsEXW9VWEgEUB1wFPxkGahVV"),
                ObfuscatedStrings.getInstance().decode("INQdJgXQzQXKuBgAEVkWe1kRL9RDW9lXQ5BUB1FTNd0HM4lV"),
                ObfuscatedStrings.getInstance().decode("OVAKJ8yRgNCe7ElAEZEAeRhRVsUVW9VDA4xBB51EJJkFV5VB"),
                ObfuscatedStrings.getInstance().decode("fMgfI4iQpBHf5QwUEBBBcRhRGxhDW9lXUphUBJ1QBVRGb5lV"),
                ObfuscatedStrings.getInstance().decode("dAFdelCF2Mie+oFWEdhUfxkRVgUCW91WexhVBl1EcQETP0VV"),
                ObfuscatedStrings.getInstance().decode("dMFLZlyEldiLpBAWER0VI0kRD1kCW9lXCkRUBlwQYUkSZxQU"),
                ObfuscatedStrings.getInstance().decode("OJFLd13R2ECL9YwBEBUUM0kRXgxWW91VVhEUBNlRKZhFLglA"),
                ObfuscatedStrings.getInstance().decode("agVKJ8XR0QSf7MVUEZ0UexkRLthCW9FXS9xBBllQKBBHddFA"),
                ObfuscatedStrings.getInstance().decode("TEFLehHQhNXfqZFBEpUVPQhRVohDW9lXQ5BBBx1RbUxFJsAU"),
                ObfuscatedStrings.getInstance().decode("SMAec9iQkBXL8QgAEBkVbRhRBhkCW9VXAo0BB11QaYBTelAU"),
                ObfuscatedStrings.getInstance().decode("ZQFdPwyQyECe+YFAEFkWa1kRVcBXW9lWF8BUBNFRLd0SIk1U"),
                ObfuscatedStrings.getInstance().decode("eAQKLs3QoRXchFAAEZkVd1kRC1EWW91VexRUB51EIJhSIsAU"),
        };
        /**
         * 40 entries returned for mode 4. The three mode lists have different lengths (40, 31,
         * 41), so code indexing one of them must not assume another's size.
         */
        public String[] messages = new String[]{
                ObfuscatedStrings.getInstance().decode("bAgfchHQxMiKsZAVEt0UcdhRK1EWW9lCSlRVBtVEbUEGI4wU"),
                ObfuscatedStrings.getInstance().decode("cIAdJwXQ1Aie8MFAENEUJ0kRDtxWW9lDQhUUB9wEccxGdlgV"),
                ObfuscatedStrings.getInstance().decode("TUQeetXQiZnepZAUEtEAMchRLxRWW9FWedBBB51RIZBTLwwV"),
                ObfuscatedStrings.getInstance().decode("OBVePoHRkBXfppFVEBxBPwkRF1kWW91CV9RBBpwFOd0SVtgB"),
                ObfuscatedStrings.getInstance().decode("aUFeclXEmNXe+EwBEt0Ua1kRFtUDW9VWXxkVB5VEIVkHVlFA"),
                ObfuscatedStrings.getInstance().decode("cM1ec9SEysXfgpVUENxUL0kRSoEVW9FXTdxAB9FTNd0FcZFV"),
                ObfuscatedStrings.getInstance().decode("KlleLwSRkNnf9AlAEFUAIQhRRgRDW91VA0BAB9VRAFhHOs1U"),
                ObfuscatedStrings.getInstance().decode("eIlfctSF2YCchBFVEZxWJchRF1hWW91WCoBAB9wEcAkFf5gW"),
                ObfuscatedStrings.getInstance().decode("dcgePkiEhdyfqNAWENhUVRhRK1EWW9lCXxxVB5QQL1UGMoVB"),
                ObfuscatedStrings.getInstance().decode("fE1KflSQ1cXcgpFUEV0BVRhRK1RCW91VSxRVBlATYM0GM4gB"),
                ObfuscatedStrings.getInstance().decode("ecAeOsnR2EieqRgUEFEBd1kRHpRWW9VDUhBVBp1QMFETZ9FV"),
                ObfuscatedStrings.getInstance().decode("JRALPonQ1Q3e8U1UEpEAfdhRV0kXW91WH8xBBxVRbUUGI0gU"),
                ObfuscatedStrings.getInstance().decode("YYlfetnQmV3KqZVWERkVZdhREtRVW9FXWdRVB5VRbExGI4AV"),
                ObfuscatedStrings.getInstance().decode("PVFLchyRjZye7U1BENkVY1kRKhRVW9lCRdRVBxFTaI0HaZlV"),
                ObfuscatedStrings.getInstance().decode("ZYlLfhXSkNHfgdFWEpEUaxkRS0ECW9VDCchVBJlRLF0HU9VU"),
                ObfuscatedStrings.getInstance().decode("acFdalnRlFHcrFFVEVEBIwkRCZBXW9lCXtBWBpFROZUHV5wB"),
                ObfuscatedStrings.getInstance().decode("KJQKaJHRndSf8MwAEZkWU1kRFp0XW9lCfhBBB5lQPFxHJsFA"),
                ObfuscatedStrings.getInstance().decode("aMleY1HS2EXK+MQVEJkWcxkRDxkXW9VWUhRWB5AFdUBHbhVA"),
                ObfuscatedStrings.getInstance().decode("YQVfUpHFjFHfoJ1AEZRUYxkRQYxXW9FWHkRBBpwFNZ0GZtFU"),
                ObfuscatedStrings.getInstance().decode("JdlfPs3RzAHf7YlAEBxVO0kRApRVW91XThxBB1lFdwkFL0gV"),
                ObfuscatedStrings.getInstance().decode("aUgeYtyQ1QnfuRFUEdkWZ1kRSshDW9VCRt0VBplRLV0HehVU"),
                ObfuscatedStrings.getInstance().decode("bQVfM43QpFCcvFFAENEAI0kRWw0DW9VXC8xBBlwFPVESZpgA"),
                ObfuscatedStrings.getInstance().decode("ec1LJkHQ0YXeqVFVEtUAexkRCxEXW9FWSpEUBplFORETftQA"),
                ObfuscatedStrings.getInstance().decode("aUFfV1HS0AHLvZwVEt0BdxkRSgxXW9VCEwUWBhVTaYETf1QB"),
                ObfuscatedStrings.getInstance().decode("SIALL8XExQSe6AQUEF0ULchRLdxWW9FWAcBVBhAQfIUTfZlV"),
                ObfuscatedStrings.getInstance().decode("YAgecxHFgJXK+cwAENkVOchRQ8xWW9lVUhhABtFQdwkFVxVU"),
                ObfuscatedStrings.getInstance().decode("cMFLM8SRgRHeuFAUEZkBI0kRVsRDW91XUtBUB9lFOFETYxwV"),
                ObfuscatedStrings.getInstance().decode("eIAefpXFiN3e6oFUEp0BMwkRLhRCW9VWRhkVBtlFKVBHMwgA"),
                ObfuscatedStrings.getInstance().decode("YkFLc9yQmVXe9QVBEVkBIQhRDxBWW9VXDkBVB9ATBZETV11U"),
                ObfuscatedStrings.getInstance().decode("IR1fIkSFnRCcgZFBEpkWa1kRRoEVW9FDEwkUB9AROR0TV1QV"),
                ObfuscatedStrings.getInstance().decode("SMALIsyElBXLrNVVERRAadhRBlxWW9FWTtBWBx1QNFBSPogA"),
                ObfuscatedStrings.getInstance().decode("SAFLO8iR0AifhRVWERBBJwkRE9RWW9VXQxEVBx1QMZkFapVB"),
                ObfuscatedStrings.getInstance().decode("NlVKVpHQxMiLppVBENBBYRhRWkRVW91Cf1BBB9ATM1EGPwwU"),
                ObfuscatedStrings.getInstance().decode("Kd1LfNXShtnK6oVUEt0AadhRXgRDW91WE8EABpATNZxSLklU"),
                ObfuscatedStrings.getInstance().decode("PhFddNXRzASL6UFWEBkBU1kRWgkWW9VXUhRVBN1FKVhHOoAU"),
                ObfuscatedStrings.getInstance().decode("OhlLUJnQlBHfpFVVEtkBIQhRCdBCW9lWS90VB5QTOFkHV1FV"),
                ObfuscatedStrings.getInstance().decode("ONQdexXQ2Mie7oFUEZ0Ub1kRAtBWW9FDFgUVB1lRBV0FLs1W"),
                ObfuscatedStrings.getInstance().decode("cQFeP0HS1cSetBVBEV0VPQhRKdRDW91WAwhVBt1FYQkFI0gW"),
                ObfuscatedStrings.getInstance().decode("ZcFKM8SFmBHfrNFVEdxWd1kRCt0XW9lDVtxVB9FEbMkGY1FU"),
                ObfuscatedStrings.getInstance().decode("IB1KfpXRzciL+YFAEBBBI0kRB9RWW9VCWlxVBhAFMZkHL8lU"),
        };
    }
}
