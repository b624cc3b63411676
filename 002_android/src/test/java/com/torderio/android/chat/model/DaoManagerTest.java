/*
 * Checks the chat model's DaoManager against a real database under Robolectric: images are looked
 * up and overwritten by name, and strings are looked up by key within a language code. Every test
 * starts from a new DaoManager, because setUp clears its cached instance through reflection before
 * asking for one with the test's application.
 */
package com.torderio.android.chat.model;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    private DaoManager daoManager;

    @Before
    public void setUp() throws Exception {
        // DaoManager keeps the first context for the whole process; each test has a fresh one.
        Field field = DaoManager.class.getDeclaredField("defaultInstance");
        // Field.set with a null target works only because defaultInstance is static; setAccessible
        // lets the write through whatever the field's access modifier is.
        field.setAccessible(true);
        field.set(null, null);
        daoManager = DaoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Image image(String name, String value) {
        Image image = new Image();
        image.setName(name);
        image.setValue(value);
        return image;
    }

    @Test
    public void imageIsReadByNameAndReplacedByName() {
        ImageDao imageDao = daoManager.getImageDao();
        imageDao.insertOrReplace(image("btn_close.png", "old"));
        imageDao.insertOrReplace(image("ic_error.png", "error"));
        // This has the same name as the first insert, so the row replaces it: two images remain,
        // not three, and the lookup sees the later value.
        imageDao.insertOrReplace(image("btn_close.png", "new"));

        assertEquals("new", daoManager.getImageByName("btn_close.png"));
        assertEquals("error", daoManager.getImageByName("ic_error.png"));
        assertEquals(2, imageDao.count());
    }

    private static Language language(String code) {
        Language language = new Language();
        language.setCode(code);
        language.setName(code);
        return language;
    }

    private static Strings string(String key, String value, String code) {
        Strings string = new Strings();
        string.setKey(key);
        string.setValue(value);
        string.setCode(code);
        return string;
    }

    @Test
    public void stringIsReadByKeyInItsLanguage() {
        daoManager.addLanguageToDB(Arrays.asList(language("en"), language("vi")));
        daoManager.addStringsToDB("en", Arrays.asList(string("level", "Level", "en")));
        daoManager.addStringsToDB("vi", Arrays.asList(string("level", "Cap do", "vi")));

        assertEquals("Level", daoManager.getStringByKey("level", "en"));
        assertEquals("Cap do", daoManager.getStringByKey("level", "vi"));
        // A key with no row in that language gives an empty string, not null.
        assertEquals("", daoManager.getStringByKey("missing", "en"));
    }
}
