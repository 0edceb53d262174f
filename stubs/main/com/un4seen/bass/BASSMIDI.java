package com.un4seen.bass;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Plain stand-in for the BASSMIDI synth: a font is accepted when the file is a SoundFont (a RIFF
 * file of form sfbk) and gets a new non-zero handle; anything else gives 0. Nothing is played.
 */
public class BASSMIDI {
    private static int lastHandle = 0;

    /**
     * file is a ParcelFileDescriptor, which stays open, or a path.
     */
    public static synchronized int BASS_MIDI_FontInit(Object file, int flags) {
        byte[] header = new byte[12];

        try {
            if (file instanceof ParcelFileDescriptor) {
                new DataInputStream(new FileInputStream(((ParcelFileDescriptor) file).getFileDescriptor())).readFully(header);
            } else {
                try (InputStream in = new FileInputStream((String) file)) {
                    new DataInputStream(in).readFully(header);
                }
            }
        } catch (IOException ex) {
            return 0;
        }

        String text = new String(header, StandardCharsets.ISO_8859_1);

        // Only SF2 headers pass and flags is ignored; SFZ fonts, which the real library also
        // loads, give 0 here.
        if (!text.startsWith("RIFF") || !text.endsWith("sfbk")) return 0;

        return ++lastHandle;
    }
}
