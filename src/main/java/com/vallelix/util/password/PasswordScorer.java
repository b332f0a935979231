/*
 * Rates a password from 0 to 100. It adds points for length, mixed case, digits and symbols, then
 * subtracts points for letter-only or digit-only input, repeated characters, runs of one character
 * type and runs of consecutive character codes. score() gets all its counts from the helper
 * methods below, which read only their argument and keep no state. Results above 30 are cut to 30
 * unless uppercase, lowercase and non-letter characters are all present.
 */
package com.vallelix.util.password;

import java.util.HashMap;
import java.util.Map;

public class PasswordScorer {
    PasswordScorer() {
    }

    /**
     * Worked example for "abc": length factor 12, letters-only penalty 3, two same-type neighbours
     * cost 4 and one sequential step costs 3, so 12 - 3 - 4 - 3 = 2.
     */
    int score(String password) {
        int halfChars = 2;

        int passwordLength = password.length();

        // The middle drops the first character and the last two, so "abc" gives an empty middle. A
        // password shorter than three characters makes the end index fall below the start, and
        // substring throws.
        String passwordMiddle = password.substring(1, password.length() - halfChars);
        // Only ASCII A-Z and a-z count as letters here, so accented letters add to nonLetterCount.
        int uppercaseCharsCount = countInRange(password, 'A', 'Z');
        int lowercaseCharsCount = countInRange(password, 'a', 'z');
        int letterCount = uppercaseCharsCount + lowercaseCharsCount;
        int numbersCount = countInRange(password, '0', '9');
        int nonLetterCount = passwordLength - letterCount;

        int fourAddend = 4;
        int progressiveDeductionsAddend = 2;
        int bonusAddend = 3;
        int bigAddend = 6;

        int lengthFactor = passwordLength * fourAddend;

        int uppercaseBonus = 0;
        // The upper bound denies this bonus to an all-uppercase password. The lowercase and digit
        // checks below use the same guard.
        if (uppercaseCharsCount > 0 && uppercaseCharsCount < passwordLength) {
            // For example, length 8 with 2 uppercase gives (8 - 2) * 2 = 12.
            uppercaseBonus = (passwordLength - uppercaseCharsCount) * progressiveDeductionsAddend;
        }
        int lowercaseBonus = 0;
        if (lowercaseCharsCount > 0 && lowercaseCharsCount < passwordLength) {
            lowercaseBonus = (passwordLength - lowercaseCharsCount) * progressiveDeductionsAddend;
        }
        int numberBonus = 0;
        if (numbersCount > 0 && numbersCount < passwordLength) {
            numberBonus = numbersCount * fourAddend;
        }
        int symbolBonus = symbolsCount(password) * bigAddend;
        // Digits and symbols inside the middle slice earn a second reward of 2 points each.
        int middleBonus = (countInRange(passwordMiddle, '0', '9') + symbolsCount(passwordMiddle)) * progressiveDeductionsAddend;
        int lengthBonus = 0;
        if (passwordLength >= 10) {
            lengthBonus = bonusAddend;
        }

        // Counts how many of five criteria earned points: length of at least 10, uppercase,
        // lowercase, digits and symbols. Four or five criteria give 8 or 10 points, and three or
        // fewer give nothing.
        int uniqueCharactersBonus = (lengthBonus > 0 ? 1 : 0) + (uppercaseBonus > 0 ? 1 : 0) + (lowercaseBonus > 0 ? 1 : 0) + (numberBonus > 0 ? 1 : 0) + (symbolBonus > 0 ? 1 : 0);
        if (uniqueCharactersBonus > bonusAddend) {
            uniqueCharactersBonus *= progressiveDeductionsAddend;
        } else {
            uniqueCharactersBonus = 0;
        }
        int lettersOnlyPenalty = 0;
        if (letterCount == passwordLength) {
            lettersOnlyPenalty = passwordLength;
        }
        int numbersOnlyPenalty = 0;
        if (numbersCount == passwordLength) {
            numbersOnlyPenalty = passwordLength;
        }
        int repeatingCharactersPenalty = this.calculateRepeatedCharactersPenalty(password);
        int consecutiveLettersPenalty = this.countSameTypeConsecutiveCharacters(password) * progressiveDeductionsAddend;
        int sequentialCharactersPenalty = this.countUTFSequentialCharacters(password) * bonusAddend;

        int score = lengthFactor;
        score += uppercaseBonus;
        score += lowercaseBonus;
        score += numberBonus;
        score += symbolBonus;
        score += middleBonus;
        score += uniqueCharactersBonus;

        score -= lettersOnlyPenalty;
        score -= numbersOnlyPenalty;

        score -= repeatingCharactersPenalty;
        score -= consecutiveLettersPenalty;
        score -= sequentialCharactersPenalty;

        // The cap applies when uppercase, lowercase or non-letter characters are absent. Scores of
        // 30 or below pass through unchanged.
        if (score > 30 && (uppercaseCharsCount == 0 || lowercaseCharsCount == 0 || nonLetterCount == 0)) {
            score = 30;
        }

        // Penalties can push the total below zero, and long mixed passwords can pass 100, so both
        // bounds are needed.
        score = Math.min(100, score);
        score = Math.max(0, score);
        return score;
    }

    // calculate a penalty for characters that are repeated. For example AAAAA, and BBB
    int calculateRepeatedCharactersPenalty(String password)  {

        // keep hold of how often each character has been seen so far
        Map<Character, Integer> alreadySeenCharacterCount = new HashMap<>();

        // Each character seen before adds twice its earlier count, plus one, plus two for every
        // identical character directly before it. "AAA" costs 5 + 9 = 14, while "ABA" costs 3
        // because the B breaks the run.
        int penalty = 0;
        for (int i=0; i<password.length(); i++) {
            Character currentCharacter = password.charAt(i);
            if (alreadySeenCharacterCount.containsKey(currentCharacter)) {
                int repetition = 0;
                // Walks backwards only through the unbroken run that ends just before i.
                for (int j = i-1; j >=0; j--) {
                    if (password.charAt(j) == currentCharacter) {
                        repetition += 2;
                    } else {
                        break;
                    }
                }
                Integer duplicatesCount = alreadySeenCharacterCount.get(currentCharacter);
                penalty = penalty + (duplicatesCount * 2) + 1 + repetition;
                alreadySeenCharacterCount.put(currentCharacter, duplicatesCount + 1);
            } else {
                alreadySeenCharacterCount.put(currentCharacter, 1);
            }
        }
        return penalty;
    }

    /**
     * Counts characters whose Unicode type (uppercase, lowercase or digit) matches the last
     * classified character. Other characters are skipped without resetting that type, so "a!b"
     * counts 1 and "aB1" counts 0.
     */
    int countSameTypeConsecutiveCharacters(String password) {
        int consecutiveCount = 0;
        // NONE as the start state means the first character never counts.
        CharacterTypes previousTypeFound = CharacterTypes.NONE;
        for (int i = 0; i < password.length(); i++) {
            char currentChar = password.charAt(i);
            if (Character.isUpperCase(currentChar)) {
                consecutiveCount += previousTypeFound == CharacterTypes.UPPERCASE ? 1 : 0;
                previousTypeFound = CharacterTypes.UPPERCASE;
            } else if (Character.isLowerCase(currentChar)) {
                consecutiveCount += previousTypeFound == CharacterTypes.LOWERCASE ? 1 : 0;
                previousTypeFound = CharacterTypes.LOWERCASE;
            } else if (Character.isDigit(currentChar)) {
                consecutiveCount += previousTypeFound == CharacterTypes.NUMBER ? 1 : 0;
                previousTypeFound = CharacterTypes.NUMBER;
            }
        }
        return consecutiveCount;
    }

    enum CharacterTypes {
        NONE,
        UPPERCASE,
        LOWERCASE,
        NUMBER
    }

    /**
     * Counts steps that extend a run of character codes rising or falling by exactly one. The
     * first step of a run only sets its direction, so "abc" counts 1 and "abcd" counts 2. A gap or
     * a reversal sets the state back to NOT_SEQUENTIAL.
     */
    int countUTFSequentialCharacters(String password) {
        int consecutiveCount = 0;
        UTFOrderDirection consecutiveDirection = UTFOrderDirection.NOT_SEQUENTIAL;
        for (int i = 1; i < password.length(); i++) {
            Character currentChar = password.charAt(i);
            switch (consecutiveDirection) {
                case NOT_SEQUENTIAL:
                    if (currentChar == password.charAt(i-1) + 1) { // ascending order
                        consecutiveDirection = UTFOrderDirection.INCREASING;
                    } else if (currentChar == password.charAt(i-1) - 1) {
                        consecutiveDirection = UTFOrderDirection.DECREASING;
                    }
                    break;
                case INCREASING:
                    if (currentChar == password.charAt(i-1) + 1) {
                        consecutiveCount++;
                    } else {
                        consecutiveDirection = UTFOrderDirection.NOT_SEQUENTIAL;
                    }
                    break;
                case DECREASING:
                    if (currentChar == password.charAt(i-1) - 1) {
                        consecutiveCount++;
                    } else {
                        consecutiveDirection = UTFOrderDirection.NOT_SEQUENTIAL;
                    }
                    break;
            }
        }
        return consecutiveCount;
    }

    enum UTFOrderDirection {
        NOT_SEQUENTIAL,
        INCREASING,
        DECREASING
    }

    int countInRange(String inputToVerify, char start, char end) {
        int amount = 0;
        for (int i = 0; i < inputToVerify.length(); i++) {
            char currentChar = inputToVerify.charAt(i);
            if (currentChar >= start && currentChar <= end) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Characters that Character.isSpaceChar accepts are excluded, so a space earns no symbol
     * bonus, yet score() still counts it as a non-letter.
     */
    int symbolsCount(String password) {
        int symbolsFound = 0;
        for (int i = 0; i < password.length(); i++) {
            char currentChar = password.charAt(i);
            if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                symbolsFound++;
            }
        }
        return symbolsFound;
    }
}
