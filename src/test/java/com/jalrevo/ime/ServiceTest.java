/*
 * Checks that MileImeService starts under Robolectric with its engine loaded and its views
 * measured, that the package declares it as an input method with a settings screen and two
 * subtypes, and that the English completion and simplified-to-traditional tables answer correctly.
 */
package com.jalrevo.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.view.inputmethod.InputMethodInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The system binds the keyboard service; the engine's English and 繁 tables load from the assets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ServiceTest {
    /**
     * Dropping the singletons makes each test build its engine anew from the assets.
     */
    @Before public void setUp() { Start.fresh(); }

    @Test public void serviceStartsWithItsSubtypes() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0);
        // ready set together with a null error means every table loaded without failure.
        assertTrue(ime.s.eng.ready.get());
        assertNull(ime.s.eng.error);
        assertTrue(ime.v.getHeight() > 0 && ime.s.kv.getHeight() > 0);
        assertEquals("py26", ime.s.kv.layout.id);

        Context c = RuntimeEnvironment.getApplication();
        // This queries the way the system finds input methods, limited to this package, with
        // meta-data included so InputMethodInfo can read the method's settings activity and
        // subtypes.
        List<ResolveInfo> l = c.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod").setPackage(c.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(MileImeService.class.getName(), l.get(0).serviceInfo.name);
        InputMethodInfo imi = new InputMethodInfo(c, l.get(0));
        assertEquals(SettingsActivity.class.getName(), imi.getSettingsActivity());
        // Subtype order matters: zh_CN comes first and en_US second.
        assertEquals(2, imi.getSubtypeCount());
        assertEquals("zh_CN", imi.getSubtypeAt(0).getLocale());
        assertEquals(c.getString(R.string.sub_zh), imi.getSubtypeAt(0).getDisplayName(c, c.getPackageName(), null).toString());
        assertEquals("en_US", imi.getSubtypeAt(1).getLocale());
    }

    @Test public void englishCompletesAndSimplifiedConverts() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0);
        // Up to 5 completions of "hel" are asked for. Either hello or help is accepted, so the
        // ranking may vary, but every result must start with the prefix.
        List<String> hel = ime.s.eng.en.complete("hel", 5);
        assertTrue(hel.toString(), hel.contains("hello") || hel.contains("help"));
        for (String w : hel) assertTrue(w, w.startsWith("hel"));
        assertEquals("體驗輸入法", ime.s.eng.s2t.conv("体验输入法"));
    }
}
