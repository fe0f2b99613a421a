/*
 * Shows a password as bullets while keeping its length, so cursor and selection positions match
 * the real text. Only the display is changed; the view's text still holds the typed characters.
 */
package com.mivalio.utility;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks a password with round bullets in place of the platform's dots.
 */
public class BulletPassTransformationMethod extends PasswordTransformationMethod {
    private static final char BULLET = '\u2022';

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new BulletCharSequence(source);
    }

    private static class BulletCharSequence implements CharSequence {
        private final CharSequence source;

        /**
         * Keeps the source itself, not a copy, so length follows later edits of the field.
         */
        BulletCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            // Every index gives a bullet, whatever the source character is.
            return BULLET;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-ranges stay masked: (2, 5) gives three bullets.
            return new BulletCharSequence(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            // Builds the masked text, so converting the sequence to a String never yields the
            // source characters.
            StringBuilder builder = new StringBuilder(length());
            for (int i = 0; i < length(); i++) {
                builder.append(BULLET);
            }
            return builder.toString();
        }
    }
}
