/*
 * Checks that PasswordValidator accepts a password only with enough length, a letter, a digit and
 * a special character, and that each failed rule reports its own message.
 */
package com.alterel.tm.cah.web.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class PasswordValidatorTest {

    /**
     * Uses a fresh validator each time, so the message belongs to this password only; null means
     * it passed.
     */
    private static String failure(String password) {
        PasswordValidator pv = new PasswordValidator();
        return pv.validate(password) ? null : pv.getErrorMsg();
    }

    @Test
    void eachRuleReportsItsOwnReason() {
        assertThat(failure(null)).isEqualTo("Password not set");
        assertThat(failure("")).isEqualTo("Password not set");
        // Seven characters fail the length rule, while the eight-character passwords below pass.
        assertThat(failure("ab1!xyz")).isEqualTo("Password must be more than 8 characters");
        assertThat(failure("12345678!")).isEqualTo("Password must contain letters");
        assertThat(failure("abcdefgh!")).isEqualTo("Password must contain numbers");
        // A space does not count as a special character; '!' and '+' do.
        assertThat(failure("abcdefg1 ")).isEqualTo("Password must contain special characters");
    }

    @Test
    void eightCharactersWithLetterDigitAndSymbolPass() {
        assertThat(failure("abcdef1!")).isNull();
        assertThat(failure("abcdef1+")).isNull();
    }
}
