/*
 * Writes an OrgCall with every field set, including a byte attachment, through printToStream, then
 * parses the first record of that output back with fromBytes and checks the later fields and the
 * attachment. The field count given to fromBytes is taken from the written record itself. This
 * means the parse is checked against the layout the writer actually produced, with no count fixed
 * in the test.
 */
package com.ellevel.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * A call-log record of the current layout reads back with its later fields and its voicemail
 * attachment, not only the first eight fields.
 */
@RunWith(RobolectricTestRunner.class)
public class OrgCallTest {

    @Test
    public void currentRecordKeepsLaterFieldsAndAttachment() {
        Context context = RuntimeEnvironment.getApplication();
        OrgCall call = new OrgCall(context);
        call.setNumber("+48600100200");
        call.setDate("1400000000000");
        call.setType("4");
        call.setCountryIso("PL");
        call.setMimeType("audio/amr");
        call.setSourcePackage("com.example.voicemail");
        call.setState("2");
        call.set_data("/data/voicemail/msg7.amr");
        call.setData(new byte[] { 1, 2, 3, 4 });

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        call.printToStream(out, new ArrayList<String>());
        byte[] record = new ByteTokenizer(out.toByteArray(), Constans.END).nexToken();
        // Counting the record's DELIMITER-separated tokens gives fromBytes exactly as many fields
        // as printToStream wrote.
        int fields = new ByteTokenizer(record, Constans.DELIMITER).countTokens();

        OrgCall back = new OrgCall(context).fromBytes(record, fields);
        assertEquals("+48600100200", back.getNumber());
        assertEquals("PL", back.getCountryIso());
        assertEquals("audio/amr", back.getMimeType());
        assertEquals("com.example.voicemail", back.getSourcePackage());
        assertEquals("2", back.getState());
        // assertArrayEquals compares the attachment byte by byte, where assertEquals on arrays
        // would compare references.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, back.getData());
    }
}
