/*
 * Checks the Documents image calls, each after a fresh Unity activity is set up. A base64 image
 * saved under a folder is scanned under Pictures plus that folder and loads back byte for byte.
 * Malformed base64 throws IllegalArgumentException, and an unsaved name loads as an empty array.
 */
package com.BrasaLix;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void savedImageIsScannedAndLoadsBack() {
        assertTrue(Documents.saveImageToExternal("shot.png", "AQID", "/Game"));

        // Exactly one path goes to the media scanner, ending with the folder under Pictures and
        // then the file name.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().endsWith("Pictures/Game/shot.png"));
        assertArrayEquals(new byte[] {1, 2, 3}, Documents.loadImageFromExternal("shot.png", "/Game"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedBase64Throws() {
        Documents.saveImageToExternal("bad.png", "not base64!", "/Game");
    }

    @Test
    public void missingFileLoadsAsAnEmptyArray() {
        assertArrayEquals(new byte[0], Documents.loadImageFromExternal("none.png", "/Game"));
    }
}
