/*
 * Checks StringHelper.passwordValidator at its six-character minimum. Null, empty and
 * five-character keys all get the same refusal message, and any longer key, spaces included, gets
 * an empty string.
 */
package com.minelix.authservice.settings;

import com.minelix.authservice.helpers.StringHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rule for backup keys and "set as default" restore passwords. */
public class PasswordValidatorTest {

    @Test
    public void keysShorterThanSixCharactersAreRefusedWithAMessage() {
        for (String refused : new String[]{null, "", "abcde"}) {
            assertEquals("Password must be at least 6 characters", StringHelper.passwordValidator(refused));
        }
        // Six characters is the exact boundary: five is refused above, and six is accepted here.
        assertEquals("", StringHelper.passwordValidator("abcdef"));
        assertEquals("", StringHelper.passwordValidator("a much longer key, with spaces"));
    }
}
