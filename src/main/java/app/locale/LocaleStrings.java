package app.locale;

import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;
import util.strings.StringConcat;

import java.util.Locale;

/**
 * Every string field is public and, apart from text01, text47, text70 and the two CharSequence
 * fields, non-final, so any caller can replace a value after construction. Derived fields such as
 * composedText are computed once and do not follow later changes to their parts.
 */
public final class LocaleStrings {

    /**
     * Holds the object handed out by getInstance; it stays null until the first call. Because the
     * field is public and non-final, assigning null here makes the next getInstance call build a
     * fresh object, rerunning every decode and the language match.
     */
    public static LocaleStrings instance;
    /**
     * Static, so it is decoded once when the class is initialized, before any LocaleStrings object
     * exists, and is shared by all instances rather than repeated per object.
     */
    public static final String GLOBAL_TEXT = ObfuscatedStrings.shared().decode("");

    // Localized strings, filled by the Loader and the language switch
    public String localeText03;
    /**
     * localeText03, 04, 06, 10, 11 and 12 have no initializer and are assigned only inside
     * Loader.loadDefaults. The language switch never touches them, so they keep their default
     * values whatever the device language is.
     */
    public String localeText04;
    public String localeText06;
    public String localeText10;
    public String localeText11;
    public String localeText12;

    /**
     * Final with an inline initializer, so its value is fixed for the object's lifetime. It cannot
     * be reassigned in the constructor or by the Loader.
     */
    public final String text01 = ObfuscatedStrings.shared().decode("");
    /**
     * Read by the initializers of prefixedText and composedText and by the constructor's
     * composedTextVariant, so it must stay declared above them. Java rejects a forward reference
     * to an instance field by simple name inside an earlier initializer.
     */
    public String basePrefix = ObfuscatedStrings.shared().decode("");
    /**
     * Computed from basePrefix while fields are being initialized, so it reflects basePrefix as
     * decoded at that moment. Changing basePrefix later does not rebuild this value.
     */
    public String prefixedText = StringConcat.appendAndBuild(new StringBuilder(), basePrefix, "");
    public String text02 = ObfuscatedStrings.shared().decode("");
    /**
     * One of the three parts, with basePrefix and baseSuffix, that composedText and
     * composedTextVariant are assembled from.
     */
    public String baseSegment = ObfuscatedStrings.shared().decode("");
    public String text03 = ObfuscatedStrings.shared().decode("");
    public String text04 = ObfuscatedStrings.shared().decode("");
    public String text05 = ObfuscatedStrings.shared().decode("");
    public String text06 = ObfuscatedStrings.shared().decode("");
    public String text07 = ObfuscatedStrings.shared().decode("");
    public String text08 = ObfuscatedStrings.shared().decode("");
    public String text09 = ObfuscatedStrings.shared().decode("");
    public String text10 = ObfuscatedStrings.shared().decode("");
    public String text11 = ObfuscatedStrings.shared().decode("");
    public String text12 = ObfuscatedStrings.shared().decode("");
    /**
     * Declared above composedText because that initializer reads it. If it moved below, the
     * simple-name forward reference would no longer compile.
     */
    public String baseSuffix = ObfuscatedStrings.shared().decode("");
    /**
     * Joins four pieces with the + operator in a fixed order: basePrefix, baseSegment, one freshly
     * decoded piece, then baseSuffix. If any piece were null, Java string concatenation would
     * insert the text "null" rather than throw.
     */
    public String composedText = basePrefix + baseSegment + ObfuscatedStrings.shared().decode("") + baseSuffix;
    /**
     * Builds on composedText, which is already set at this point because initializers run top to
     * bottom, by passing it with a literal to StringConcat.appendAndBuild on a new StringBuilder.
     */
    public String composedTextExtended = StringConcat.appendAndBuild(new StringBuilder(), composedText, "");
    /**
     * Left without an initializer and assigned in the constructor from the same basePrefix,
     * baseSegment and baseSuffix as composedText. The builder route goes through StringConcat
     * instead of the + operator.
     */
    public String composedTextVariant;
    /**
     * From here to userAgentHeader, each field is decoded inline, once per LocaleStrings object.
     * They are not touched by the Loader or the language switch.
     */
    public String acceptHeader = ObfuscatedStrings.shared().decode("");
    public String acceptValue = ObfuscatedStrings.shared().decode("");
    public String charsetName = ObfuscatedStrings.shared().decode("");
    public String contentEncodingHeader = ObfuscatedStrings.shared().decode("");
    public String contentLengthHeader = ObfuscatedStrings.shared().decode("");
    public String defaultReferer = ObfuscatedStrings.shared().decode("");
    public String deflateEncoding = ObfuscatedStrings.shared().decode("");
    public String downloadingText = ObfuscatedStrings.shared().decode("");
    public String extraHeader = ObfuscatedStrings.shared().decode("");
    public String extraHeaderName = ObfuscatedStrings.shared().decode("");
    public String extraHeaderValue = ObfuscatedStrings.shared().decode("");
    public String gzipEncoding = ObfuscatedStrings.shared().decode("");
    public String htmlMimeType = ObfuscatedStrings.shared().decode("");
    /**
     * These higher-numbered localeText fields are separate from localeText01 to localeText17. They
     * are filled only by their own initializers, so the device language does not change them.
     */
    public String localeText100 = ObfuscatedStrings.shared().decode("");
    public String localeText101 = ObfuscatedStrings.shared().decode("");
    public String localeText102 = ObfuscatedStrings.shared().decode("");
    public String localeText103 = ObfuscatedStrings.shared().decode("");
    public String localeText104 = ObfuscatedStrings.shared().decode("");
    public String localeText105 = ObfuscatedStrings.shared().decode("");
    public String localeText20 = ObfuscatedStrings.shared().decode("");
    public String localeText21 = ObfuscatedStrings.shared().decode("");
    public String localeText23 = ObfuscatedStrings.shared().decode("");
    public String localeText24 = ObfuscatedStrings.shared().decode("");
    public String localeText26 = ObfuscatedStrings.shared().decode("");
    public String localeText27 = ObfuscatedStrings.shared().decode("");
    public String localeText31 = ObfuscatedStrings.shared().decode("");
    public String localeText32 = ObfuscatedStrings.shared().decode("");
    public String localeText36 = ObfuscatedStrings.shared().decode("");
    public String localeText37 = ObfuscatedStrings.shared().decode("");
    public String localeText38 = ObfuscatedStrings.shared().decode("");
    public String localeText39 = ObfuscatedStrings.shared().decode("");
    public String localeText56 = ObfuscatedStrings.shared().decode("");
    public String localeText57 = ObfuscatedStrings.shared().decode("");
    public String localeText58 = ObfuscatedStrings.shared().decode("");
    public String localeText59 = ObfuscatedStrings.shared().decode("");
    public String localeText60 = ObfuscatedStrings.shared().decode("");
    public String localeText61 = ObfuscatedStrings.shared().decode("");
    public String localeText62 = ObfuscatedStrings.shared().decode("");
    public String localeText63 = ObfuscatedStrings.shared().decode("");
    public String localeText64 = ObfuscatedStrings.shared().decode("");
    public String localeText65 = ObfuscatedStrings.shared().decode("");
    public String localeText83 = ObfuscatedStrings.shared().decode("");
    public String localeText84 = ObfuscatedStrings.shared().decode("");
    public String localeText85 = ObfuscatedStrings.shared().decode("");
    public String localeText86 = ObfuscatedStrings.shared().decode("");
    public String localeText87 = ObfuscatedStrings.shared().decode("");
    public String localeText88 = ObfuscatedStrings.shared().decode("");
    public String localeText89 = ObfuscatedStrings.shared().decode("");
    public String localeText90 = ObfuscatedStrings.shared().decode("");
    public String localeText91 = ObfuscatedStrings.shared().decode("");
    public String localeText92 = ObfuscatedStrings.shared().decode("");
    public String localeText95 = ObfuscatedStrings.shared().decode("");
    public String localeText96 = ObfuscatedStrings.shared().decode("");
    public String localeText97 = ObfuscatedStrings.shared().decode("");
    public String localeText98 = ObfuscatedStrings.shared().decode("");
    public String localeText99 = ObfuscatedStrings.shared().decode("");
    public String optionHeader = ObfuscatedStrings.shared().decode("");
    public String prefixBuilder = ObfuscatedStrings.shared().decode("");
    public String prefixPath = ObfuscatedStrings.shared().decode("");
    public String prefixText = ObfuscatedStrings.shared().decode("");
    public String primaryHost = ObfuscatedStrings.shared().decode("");
    public String refererHeader = ObfuscatedStrings.shared().decode("");
    public String relativeUrlPrefix = ObfuscatedStrings.shared().decode("");
    public String responseEncoding = ObfuscatedStrings.shared().decode("");
    public String scriptMimeType = ObfuscatedStrings.shared().decode("");
    public String secondaryHost = ObfuscatedStrings.shared().decode("");
    public String shortSummaryText = ObfuscatedStrings.shared().decode("");
    public String summaryText = ObfuscatedStrings.shared().decode("");
    public String urlScheme = ObfuscatedStrings.shared().decode("");
    public String userAgentHeader = ObfuscatedStrings.shared().decode("");
    /**
     * text13 through text83, together with the head, middle, tail and joined fields, get their
     * values in the constructor body. That body runs only after every inline initializer above has
     * finished.
     */
    public String text13;
    public String text14;
    public String text15;
    public String text16;
    public String text17;
    public String text18;
    public String text19;
    public String text20;
    public String text21;
    public String text22;
    public String text23;
    public String text24;
    public String text25;
    public String text26;
    /**
     * middleText, headText and tailText feed fullJoinedText and headMiddleText. They must be
     * assigned in the constructor before those two joins run.
     */
    public String middleText;
    public String headText;
    public String tailText;
    public String text27;
    public String text28;
    public String text29;
    public String text30;
    public String text31;
    public String text32;
    public String text33;
    public String text34;
    public String text35;
    public String text36;
    public String text37;
    public String text38;
    public String text39;
    public String text40;
    public String text41;
    public String text42;
    public String text43;
    public String text44;
    public String text45;
    public String text46;
    /**
     * Final without an initializer, so Java requires exactly one assignment on every constructor
     * path. Removing the assignment in the constructor, or adding a second one, is a compile
     * error.
     */
    public final String text47;
    public String text48;
    public String text49;
    public String text50;
    public String text51;
    public String text52;
    public String text53;
    public String text54;
    public String text55;
    public String text56;
    public String text57;
    public String text58;
    public String text59;
    public String text60;
    public String text61;
    public String text62;
    public String text63;
    public String text64;
    public String text65;
    public String text66;
    public String text67;
    /**
     * Both joined fields are derived once in the constructor from headText, middleText and
     * tailText. Later changes to those parts do not reach them.
     */
    public String fullJoinedText;
    public String headMiddleText;
    public String text68;
    public String text69;
    /**
     * Declared as CharSequence rather than String and final, so they are set exactly once in the
     * constructor and cannot be replaced afterwards.
     */
    public final CharSequence sequenceText01;
    public final CharSequence sequenceText02;
    /**
     * Final, like text47, and likewise assigned once in the constructor.
     */
    public final String text70;
    public String text71;
    public String text72;
    public String text73;
    public String text74;
    public String text75;
    public String text76;
    public String text77;
    public String text78;
    public String text79;
    public String text80;
    public String text81;
    public String text82;
    public String text83;
    /**
     * These six fields, together with localeText13 to localeText17, are written twice during
     * construction. Loader.loadDefaults sets them first, then the matching language branch may
     * overwrite them.
     */
    public String localeText01;
    public String localeText02;
    public String localeText05;
    public String localeText07;
    public String localeText08;
    public String localeText09;
    public String localeText13;
    public String localeText14;
    public String localeText15;
    public String localeText16;
    public String localeText17;

    /**
     * Runs the inline initializers first, then this body in order: the composed variant, the text
     * fields, the joins that depend on them, the Loader defaults and finally the language
     * override. Because the override step writes over values the Loader set, the Loader call has
     * to stay ahead of the two switches.
     */
    public LocaleStrings() {
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        // Appends basePrefix, baseSegment and one decoded piece to a new builder. It then hands
        // the builder, baseSuffix and a literal to StringConcat.appendAndBuild. The parts are
        // taken in the same order as composedText.
        this.composedTextVariant = StringConcat.appendAndBuild(new StringBuilder().append(basePrefix).append(baseSegment)
                .append(ObfuscatedStrings.shared().decode("")), baseSuffix,
                "");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        text13 = ObfuscatedStrings.shared().decode("");
        text14 = StringConcat.concat("",
                "");
        text15 = ObfuscatedStrings.shared().decode("");
        text16 = ObfuscatedStrings.shared().decode("");
        text17 = ObfuscatedStrings.shared().decode("");
        text18 = ObfuscatedStrings.shared().decode("");
        text19 = ObfuscatedStrings.shared().decode("");
        text20 = ObfuscatedStrings.shared().decode("");
        text21 = ObfuscatedStrings.shared().decode("");
        text22 = ObfuscatedStrings.shared().decode("");
        text23 = ObfuscatedStrings.shared().decode("");
        text24 = StringConcat.concat("",
                "");
        text25 = ObfuscatedStrings.shared().decode("");
        text26 = StringConcat.concat("",
                "");
        middleText = StringConcat.concat("",
                "");
        headText = ObfuscatedStrings.shared().decode("");
        tailText = ObfuscatedStrings.shared().decode("");
        text27 = ObfuscatedStrings.shared().decode("");
        text28 = ObfuscatedStrings.shared().decode("");
        text29 = ObfuscatedStrings.shared().decode("");
        text30 = ObfuscatedStrings.shared().decode("");
        text31 = ObfuscatedStrings.shared().decode("");
        text32 = ObfuscatedStrings.shared().decode("");
        text33 = ObfuscatedStrings.shared().decode("");
        text34 = ObfuscatedStrings.shared().decode("");
        text35 = ObfuscatedStrings.shared().decode("");
        text36 = ObfuscatedStrings.shared().decode("");
        text37 = ObfuscatedStrings.shared().decode("");
        text38 = ObfuscatedStrings.shared().decode("");
        text39 = ObfuscatedStrings.shared().decode("");
        text40 = ObfuscatedStrings.shared().decode("");
        text41 = ObfuscatedStrings.shared().decode("");
        text42 = ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        text43 = ObfuscatedStrings.shared().decode("");
        text44 = StringConcat.concat("",
                "");
        text45 = ObfuscatedStrings.shared().decode("");
        text46 = ObfuscatedStrings.shared().decode("");
        text47 = ObfuscatedStrings.shared().decode("");
        text48 = StringConcat.concat("",
                "");
        text49 = ObfuscatedStrings.shared().decode("");
        text50 = ObfuscatedStrings.shared().decode("");
        text51 = ObfuscatedStrings.shared().decode("");
        text52 = ObfuscatedStrings.shared().decode("");
        text53 = ObfuscatedStrings.shared().decode("");
        text54 = ObfuscatedStrings.shared().decode("");
        text55 = ObfuscatedStrings.shared().decode("");
        text56 = ObfuscatedStrings.shared().decode("");
        text57 = ObfuscatedStrings.shared().decode("");
        text58 = ObfuscatedStrings.shared().decode("");
        text59 = ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        text60 = ObfuscatedStrings.shared().decode("");
        text61 = ObfuscatedStrings.shared().decode("");
        text62 = ObfuscatedStrings.shared().decode("");
        text63 = ObfuscatedStrings.shared().decode("");
        text64 = ObfuscatedStrings.shared().decode("");
        text65 = ObfuscatedStrings.shared().decode("");
        text66 = ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        text67 = ObfuscatedStrings.shared().decode("");
        // The join reads headText, middleText and tailText, all assigned earlier in this body,
        // with a decoded separator between each pair. Moved above those assignments, it would see
        // nulls and produce the text "null" in their place.
        fullJoinedText = headText + ObfuscatedStrings.shared().decode("") + middleText
                + ObfuscatedStrings.shared().decode("") + tailText;
        // Uses the same head and middle as fullJoinedText but stops before the tail. Its one
        // decoded separator comes from a separate decode call.
        headMiddleText = headText + ObfuscatedStrings.shared().decode("") + middleText;
        text68 = ObfuscatedStrings.shared().decode("");
        text69 = ObfuscatedStrings.shared().decode("");
        // Unlike almost every other field, these two are assigned directly from a literal rather
        // than through the decoder.
        sequenceText01 = "";
        sequenceText02 = "";
        text70 = ObfuscatedStrings.shared().decode("");
        text71 = ObfuscatedStrings.shared().decode("");
        text72 = ObfuscatedStrings.shared().decode("");
        text73 = ObfuscatedStrings.shared().decode("");
        text74 = ObfuscatedStrings.shared().decode("");
        text75 = ObfuscatedStrings.shared().decode("");
        text76 = ObfuscatedStrings.shared().decode("");
        text77 = ObfuscatedStrings.shared().decode("");
        text78 = ObfuscatedStrings.shared().decode("");
        text79 = ObfuscatedStrings.shared().decode("");
        text80 = ObfuscatedStrings.shared().decode("");
        text81 = ObfuscatedStrings.shared().decode("");
        text82 = ObfuscatedStrings.shared().decode("");
        text83 = ObfuscatedStrings.shared().decode("");
        ObfuscatedStrings.shared().decode("");
        // Loader is an inner class, so creating it here binds it to this object, and loadDefaults
        // writes straight into this object's localeText01 to localeText17. Running it before the
        // language match means every one of those fields has a value even when no language
        // matches.
        new Loader().loadDefaults();

        // Matches the device language against the supported ones
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // Stays -1 unless one of the hash cases below also passes its equals check. -1 then falls
        // to the default branch of the second switch.
        int languageIndex = -1;
        // Switching on hashCode picks a candidate case cheaply. The equals check is still needed
        // because different strings can share a hash, and only a full match sets the index. For
        // example, a language whose hash is none of the listed values hits default here and leaves
        // languageIndex at -1.
        switch (lang.hashCode()) {
            case 3121:
                if (lang.equals("")) languageIndex = 4;
                break;
            case 3201:
                if (lang.equals("")) languageIndex = 6;
                break;
            case 3246:
                if (lang.equals("")) languageIndex = 3;
                break;
            case 3276:
                if (lang.equals("")) languageIndex = 7;
                break;
            case 3355:
                if (lang.equals("")) languageIndex = 9;
                break;
            case 3365:
                if (lang.equals("")) languageIndex = 8;
                break;
            case 3371:
                if (lang.equals("")) languageIndex = 1;
                break;
            case 3588:
                if (lang.equals("")) languageIndex = 0;
                break;
            case 3651:
                if (lang.equals("")) languageIndex = 2;
                break;
            case 3700:
                if (lang.equals("")) languageIndex = 5;
                break;
            default:
                break;
        }
        // Maps the index chosen above to a set of assignments. The cases are listed in index
        // order, not in the hash order of the first switch, so tracing a language means following
        // its index from the first switch into this one.
        switch (languageIndex) {
            // Overwrites eleven of the seventeen default fields: localeText01, 02, 05, 07, 08, 09
            // and 13 to 17. Cases 1 to 5, 7 and the shared 8 and 9 branch assign the same set.
            // localeText03, 04, 06, 10, 11 and 12 always keep the Loader's values.
            case 0:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                // Here localeText07 is produced through StringConcat.concat from two literals.
                // loadDefaults instead produces it with a single decode.
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            case 1:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            case 2:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            case 3:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            case 4:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            case 5:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            // Instead of language strings, this branch runs loadDefaults again. It reassigns all
            // seventeen localeText fields to the same default values set just before, so the end
            // state matches the default branch.
            case 6:
                new Loader().loadDefaults();
                break;
            case 7:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            // Index 8 falls through into index 9's body, so the two languages mapped to those
            // indexes receive identical strings.
            case 8:
            case 9:
                localeText01 = ObfuscatedStrings.shared().decode("");
                localeText02 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText05 = ObfuscatedStrings.shared().decode("");
                localeText07 = StringConcat.concat("",
                        "");
                localeText08 = ObfuscatedStrings.shared().decode("");
                localeText09 = ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                ObfuscatedStrings.shared().decode("");
                localeText13 = ObfuscatedStrings.shared().decode("");
                localeText14 = ObfuscatedStrings.shared().decode("");
                localeText15 = ObfuscatedStrings.shared().decode("");
                localeText16 = ObfuscatedStrings.shared().decode("");
                localeText17 = ObfuscatedStrings.shared().decode("");
                break;
            // Reached when languageIndex is still -1 or holds no listed case. Nothing is
            // overwritten, so all seventeen fields keep the Loader's defaults.
            default:
                break;
        }
    }

    /**
     * Creates the object on the first call and returns that same object on later calls, as long as
     * the instance field is not reassigned elsewhere. The public constructor can still be used
     * directly, which builds a separate object with its own decoded strings.
     */
    public static LocaleStrings getInstance() {
        // The first call, or any call after instance has been set to null, runs the full
        // constructor, including every decode and the language match.
        if (instance == null) {
            instance = new LocaleStrings();
        }
        return instance;
    }

    /**
     * Non-static, so each Loader is tied to an enclosing LocaleStrings and writes that object's
     * fields. Inside the constructor the enclosing object is this; from outside, a Loader needs an
     * existing instance to create it.
     */
    public final class Loader {
        /**
         * Assigns all of localeText01 to localeText17 from the decoder, including the six fields
         * the language switch never sets. Calling it after construction resets any
         * language-specific values back to the defaults.
         */
        public void loadDefaults() {
            localeText01 = ObfuscatedStrings.shared().decode("");
            localeText02 = ObfuscatedStrings.shared().decode("");
            localeText03 = ObfuscatedStrings.shared().decode("");
            localeText04 = ObfuscatedStrings.shared().decode("");
            localeText05 = ObfuscatedStrings.shared().decode("");
            localeText06 = ObfuscatedStrings.shared().decode("");
            localeText07 = ObfuscatedStrings.shared().decode("");
            localeText08 = ObfuscatedStrings.shared().decode("");
            localeText09 = ObfuscatedStrings.shared().decode("");
            localeText10 = ObfuscatedStrings.shared().decode("");
            localeText11 = ObfuscatedStrings.shared().decode("");
            localeText12 = ObfuscatedStrings.shared().decode("");
            localeText13 = ObfuscatedStrings.shared().decode("");
            localeText14 = ObfuscatedStrings.shared().decode("");
            localeText15 = ObfuscatedStrings.shared().decode("");
            localeText16 = ObfuscatedStrings.shared().decode("");
            localeText17 = ObfuscatedStrings.shared().decode("");
        }
    }

}
