/*
 * Static helpers that draw random ints from an inclusive range, with or without repeats, and
 * shuffle arrays. Each call creates its own Random, so no state is shared between calls.
 * randomArray and randomArrayWithDrop use a partial Fisher-Yates draw from a pool and return null
 * when the request cannot be met. chooseUniqueRandomArray avoids repeats by redrawing instead.
 */
package com.teltano.stimart.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MathRandom {

    //Fonctions Aleatoires Utiles

    public static int chooseRandom(int min, int max) {
        // The range is inclusive: min 3 and max 5 give nextInt(3)+3, so 3, 4 or 5. A max below min
        // makes the bound zero or negative, and nextInt then throws IllegalArgumentException.
        return new Random().nextInt((max + 1) - min) + min; //choose a random number between min and max
    }

    public static int[] chooseRandomN(int min, int max, int n) {
        Random randomizer = new Random();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            // Values can repeat, since each one is drawn independently.
            values[i] = randomizer.nextInt((max + 1) - min) + min; //Entre min et max
        }
        return values;
    }

    public static int[] chooseUniqueRandomArray(int min, int max, int nbComp){
        int[] listNbRandom = new int[nbComp]; //Liste des nombres aleatoires
        boolean compInList;
        int numComp;
        for (int i = 0; i < nbComp; i++){
            do {
                // Redraws until the value is not among the first i entries, so nbComp must not
                // exceed max-min+1 or the loop never ends.
                numComp = new Random().nextInt((max + 1) - min) + min; //Entre min et max
                compInList = false;
                for (int j = 0; j < i; j++) {
                    if (listNbRandom[j] == numComp) { //On ne peut pas repeter deux fois le meme chiffre
                        compInList = true;
                    }
                }
            } while (compInList);
            listNbRandom[i]= numComp;
        }
        return listNbRandom;
    }

    public static int[] randomArray(int min, int max, int nbRandom) {

        int[] randomArray = null;

        int rangeSize = (max - min) + 1;

        // Returns null when the range is reversed or when it asks for more values than the range
        // holds.
        if (max >= min && nbRandom <= rangeSize) {

            if (nbRandom <= rangeSize) {

                int[] pool = new int[rangeSize];
                for (int i = min; i < max + 1; i++) {
                    pool[i - min] = i;

                }

                randomArray = new int[nbRandom];
                Random rand = new Random();

                // j marks the last unpicked slot. The picked slot is overwritten by pool[j], so
                // the unpicked values stay in pool[0..j]. For min 1 and max 5, the pool is [1..5];
                // a first pick at index 1 yields 2, the pool becomes [1,5,3,4,5] and j moves to 3.
                for (int i = 0, j = pool.length - 1, randIndex; i < nbRandom; i++, j--) {

                    randIndex = rand.nextInt();
                    randIndex %= (j + 1);

                    // The remainder of a negative int lies in -j..0, so abs gives an index in
                    // 0..j.
                    randIndex = Math.abs(randIndex);

                    randomArray[i] = pool[randIndex];
                    pool[randIndex] = pool[j];

                }
            }
        }

        return randomArray;
    }

    public static int[] randomArrayWithDrop(int min, int max, int nbRandom, int numberToDrop) {

        int[] randomArray = null;

        // One less than the inclusive range, because numberToDrop is left out of the pool.
        int rangeSize = (max - min);

        if (max >= min && nbRandom <= rangeSize && numberToDrop >= min && numberToDrop <= max) {

            if (nbRandom <= rangeSize) {

                int[] pool = new int[rangeSize];
                for (int i = min; i < numberToDrop; i++) {
                    pool[i - min] = i;

                }
                // Values above numberToDrop shift down one slot to close its gap; for min 1, max 5
                // and drop 3, the pool is [1,2,4,5].
                for (int i = numberToDrop + 1; i < max + 1; i++) {
                    pool[i - min - 1] = i;

                }

                randomArray = new int[nbRandom];
                Random rand = new Random();

                for (int i = 0, j = pool.length - 1, randIndex; i < nbRandom; i++, j--) {

                    randIndex = rand.nextInt();
                    randIndex %= (j + 1);

                    randIndex = Math.abs(randIndex);

                    randomArray[i] = pool[randIndex];
                    pool[randIndex] = pool[j];

                }
            }
        }

        return randomArray;
    }

    public static void shuffleArray(int[] array) {
        Random rnd = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            // Fisher-Yates: each position i is swapped with a random index in 0..i.
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int picked = array[index];
            array[index] = array[i];
            array[i] = picked;
        }
    }


    public static String[] shuffleArray(String[] strings) {
        // Arrays.asList is backed by strings, so the shuffle also reorders the array that was
        // passed in.
        List<String> list = Arrays.asList(strings);
        Collections.shuffle(list);
        return list.toArray(new String[strings.length]);
    }

    public static Object[] shuffleArray(Object[] array) {
        Random rnd = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Object picked = array[index];
            array[index] = array[i];
            array[i] = picked;
        }
        // The same array is shuffled in place and returned.
        return array;
    }
}
