/*
 * Keeps an Elo rating for the player against eight computer opponents, each with its own rating,
 * result counts and game count held in one int array. Each recordWin, recordLoss or recordDraw
 * adjusts both ratings once, using ratingDelta with a K factor that falls as games and rating
 * grow. It then sets a flag that blocks further updates until allowUpdate clears it. readState and
 * writeState move the whole state through data streams in one fixed order, and reset returns it to
 * the starting values.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EloRating {
    // 10^(n / 400) scaled by 1000000, for n = 0..399
    private static final int[] expectedScoreTable = {1000000, 1005773, 1011579, 1017419, 1023293, 1029201, 1035142, 1041118, 1047129,
            1053174, 1059254, 1065369, 1071519, 1077705, 1083927, 1090184, 1096478, 1102808, 1109175, 1115578, 1122018,
            1128496, 1135011, 1141563, 1148154, 1154782, 1161449, 1168154, 1174898, 1181680, 1188502, 1195364, 1202264,
            1209205, 1216186, 1223207, 1230269, 1237371, 1244515, 1251699, 1258925, 1266193, 1273503, 1280855, 1288250,
            1295687, 1303167, 1310690, 1318257, 1325867, 1333521, 1341220, 1348963, 1356751, 1364583, 1372461, 1380384,
            1388353, 1396368, 1404430, 1412538, 1420692, 1428894, 1437143, 1445440, 1453784, 1462177, 1470618, 1479108,
            1487647, 1496236, 1504874, 1513561, 1522299, 1531087, 1539927, 1548817, 1557758, 1566751, 1575796, 1584893,
            1594043, 1603245, 1612501, 1621810, 1631173, 1640590, 1650061, 1659587, 1669168, 1678804, 1688496, 1698244,
            1708048, 1717908, 1727826, 1737801, 1747833, 1757924, 1768072, 1778279, 1788546, 1798871, 1809256, 1819701,
            1830206, 1840772, 1851399, 1862087, 1872837, 1883649, 1894524, 1905461, 1916461, 1927525, 1938653, 1949845,
            1961101, 1972423, 1983810, 1995262, 2006781, 2018366, 2030019, 2041738, 2053525, 2065380, 2077304, 2089296,
            2101358, 2113489, 2125690, 2137962, 2150305, 2162719, 2175204, 2187762, 2200392, 2213095, 2225871, 2238721,
            2251645, 2264644, 2277718, 2290868, 2304093, 2317395, 2330773, 2344229, 2357762, 2371374, 2385064, 2398833,
            2412682, 2426610, 2440619, 2454709, 2468880, 2483133, 2497468, 2511886, 2526388, 2540973, 2555642, 2570396,
            2585235, 2600160, 2615170, 2630268, 2645453, 2660725, 2676086, 2691535, 2707073, 2722701, 2738420, 2754229,
            2770129, 2786121, 2802206, 2818383, 2834654, 2851018, 2867477, 2884032, 2900681, 2917427, 2934270, 2951209,
            2968247, 2985383, 3002617, 3019952, 3037386, 3054921, 3072557, 3090295, 3108136, 3126079, 3144126, 3162278,
            3180534, 3198895, 3217363, 3235937, 3254618, 3273407, 3292305, 3311311, 3330428, 3349654, 3368992, 3388442,
            3408003, 3427678, 3447466, 3467369, 3487386, 3507519, 3527768, 3548134, 3568617, 3589219, 3609940, 3630781,
            3651741, 3672823, 3694026, 3715352, 3736801, 3758374, 3780071, 3801894, 3823843, 3845918, 3868121, 3890451,
            3912911, 3935501, 3958221, 3981072, 4004055, 4027170, 4050419, 4073803, 4097321, 4120975, 4144766, 4168694,
            4192760, 4216965, 4241310, 4265795, 4290422, 4315191, 4340103, 4365158, 4390359, 4415704, 4441197, 4466836,
            4492623, 4518559, 4544645, 4570882, 4597270, 4623810, 4650504, 4677351, 4704354, 4731513, 4758828, 4786301,
            4813933, 4841724, 4869675, 4897788, 4926063, 4954502, 4983105, 5011872, 5040806, 5069907, 5099176, 5128614,
            5158222, 5188000, 5217951, 5248075, 5278372, 5308844, 5339493, 5370318, 5401321, 5432503, 5463865, 5495409,
            5527134, 5559043, 5591135, 5623413, 5655878, 5688529, 5721370, 5754399, 5787620, 5821032, 5854637, 5888437,
            5922431, 5956621, 5991009, 6025596, 6060382, 6095369, 6130558, 6165950, 6201546, 6237348, 6273357, 6309573,
            6345999, 6382635, 6419482, 6456542, 6493816, 6531306, 6569011, 6606934, 6645077, 6683439, 6722023, 6760830,
            6799860, 6839116, 6878599, 6918310, 6958250, 6998420, 7038822, 7079458, 7120328, 7161434, 7202778, 7244360,
            7286182, 7328245, 7370552, 7413102, 7455899, 7498942, 7542234, 7585776, 7629569, 7673615, 7717915, 7762471,
            7807284, 7852356, 7897688, 7943282, 7989139, 8035261, 8081649, 8128305, 8175230, 8222426, 8269895, 8317638,
            8365656, 8413951, 8462526, 8511380, 8560517, 8609938, 8659643, 8709636, 8759917, 8810489, 8861352, 8912509,
            8963962, 9015711, 9067760, 9120108, 9172759, 9225714, 9278975, 9332543, 9386420, 9440609, 9495110, 9549926,
            9605058, 9660509, 9716280, 9772372, 9828789, 9885531, 9942601};
    // five entries per opponent: wins, losses, draws, rating, games played
    private final int[] stats;
    /**
     * One flag per opponent; once set, kFactorFor keeps that opponent at K = 10.
     */
    private boolean[] expertFlags;
    /**
     * Set by kFactor once the player has 30 games and a rating of 2400; it then keeps K at 10 even
     * if the rating falls.
     */
    private boolean masterReached;
    private int rating;
    private int gamesPlayed;
    /**
     * True after a result has been recorded, and blocks further records until allowUpdate; it is
     * not saved by writeState nor cleared by reset.
     */
    private boolean updated;

    public EloRating() {
        // Eight opponents of five ints each; their starting ratings run from 1200 for index 0 to
        // 1900 for index 7 in steps of 100.
        this.stats = new int[40];
        int i = 0;
        while (i < 8) {
            this.stats[(i * 5) + 3] = (i * 100) + 1200;
            i++;
        }
        this.expertFlags = new boolean[8];
        this.masterReached = false;
        this.rating = 1500;
        this.gamesPlayed = 0;
        this.updated = false;
    }

    // The change of rating against opponentRating with factor k; result: 1 win, 0 draw, otherwise
    // loss
    private static int ratingDelta(int rating, int opponentRating, int k, int result) {
        // Splits the rating gap into whole steps of 400 and a remainder in 0..399, so the table
        // covers the remainder and each step multiplies or divides by 10. A gap of -300 gives
        // steps -1 and remainder 100.
        int remainder = opponentRating - rating;
        int steps = remainder / 400;
        remainder %= 400;
        if (remainder < 0) {
            steps--;
            remainder += 400;
        }
        int power = expectedScoreTable[remainder];
        if (steps != 0) {
            boolean up = steps > 0;
            int count = Math.abs(steps);
            for (int n = 0; n < count; n++) {
                if (up) {
                    power *= 10;
                } else {
                    power /= 10;
                }
            }
        }
        // The expected score of the player is 1000000 / j; equal ratings give power 1000000 and j
        // 2000000, an expected score of one half.
        long j = power + 1000000;
        switch (result) {
            case 0: {
                // k * (1/2 - expected), rounded half away from zero; equal ratings give 0.
                long numerator = k * (j - 2000000L);
                long denominator = j * 2L;
                int quotient = (int) (numerator / denominator);
                return (2L * Math.abs(numerator % denominator) >= denominator ? numerator > 0L ? 1 : -1 : 0) + quotient;
            }
            case 1: {
                // k * (1 - expected), rounded half up. With k 25 and equal ratings, 25000000 /
                // 2000000 is 12 with remainder 1000000, whose double reaches j, so the result is
                // 13. An opponent 400 higher gives j 11000000, and 250000000 / 11000000 rounds to
                // 23.
                long numerator = k * (j - 1000000L);
                int quotient = (int) (numerator / j);
                return (numerator % j * 2L >= j ? 1 : 0) + quotient;
            }
            default: {
                // -k * expected; Java division truncates toward zero and only a remainder over
                // half rounds away, so with k 25 and equal ratings the result is -12.
                long numerator = k * -1000000;
                int quotient = (int) (numerator / j);
                return (Math.abs(numerator % j) * 2L > j ? -1 : 0) + quotient;
            }
        }
    }

    /**
     * 25 for the first 30 games, 15 after that below 2400, and 10 from the first call that sees
     * 2400 or more.
     */
    private int kFactor() {
        if (this.masterReached) {
            return 10;
        }
        if (this.gamesPlayed < 30) {
            return 25;
        }
        if (this.rating < 2400) {
            return 15;
        }
        this.masterReached = true;
        return 10;
    }

    /**
     * Same rule as kFactor, but using opponent i's own game count and rating from stats.
     */
    private int kFactorFor(int i) {
        if (this.expertFlags[i]) {
            return 10;
        }
        if (this.stats[(i * 5) + 4] < 30) {
            return 25;
        }
        if (this.stats[(i * 5) + 3] < 2400) {
            return 15;
        }
        this.expertFlags[i] = true;
        return 10;
    }

    public final void allowUpdate() {
        this.updated = false;
    }

    /**
     * i is the opponent index, 0 to 7. The player's new rating is applied first, so the opponent's
     * loss is computed against the already updated rating.
     */
    public final void recordWin(int i) {
        if (!this.updated) {
            int i2 = i * 5;
            int k = kFactor();
            this.rating += ratingDelta(this.rating, this.stats[i2 + 3], k, 1);
            int opponentK = kFactorFor(i);
            this.stats[i2 + 3] += ratingDelta(this.stats[i2 + 3], this.rating, opponentK, -1);
            this.gamesPlayed++;
            this.stats[i2 + 4]++;
            this.stats[i2 + 0]++;
            this.updated = true;
        }
    }

    /**
     * Reads in the exact order writeState writes: 40 stat ints, 8 opponent flags, the master flag,
     * the rating and the games played.
     */
    public final void readState(DataInputStream dataInputStream) throws IOException {
        int i = 0;
        while (i < this.stats.length) {
            this.stats[i] = dataInputStream.readInt();
            i++;
        }
        i = 0;
        while (i < this.expertFlags.length) {
            this.expertFlags[i] = dataInputStream.readBoolean();
            i++;
        }
        this.masterReached = dataInputStream.readBoolean();
        this.rating = dataInputStream.readInt();
        this.gamesPlayed = dataInputStream.readInt();
    }

    public final void writeState(DataOutputStream dataOutputStream) throws IOException {
        int i = 0;
        while (i < this.stats.length) {
            dataOutputStream.writeInt(this.stats[i]);
            i++;
        }
        i = 0;
        while (i < this.expertFlags.length) {
            dataOutputStream.writeBoolean(this.expertFlags[i]);
            i++;
        }
        dataOutputStream.writeBoolean(this.masterReached);
        dataOutputStream.writeInt(this.rating);
        dataOutputStream.writeInt(this.gamesPlayed);
    }

    public final int getRating() {
        return this.rating;
    }

    /**
     * Mirror of recordWin: the player takes the loss and the opponent, rated against the player's
     * new rating, takes the win; the loss counter is slot 1.
     */
    public final void recordLoss(int i) {
        if (!this.updated) {
            int i2 = i * 5;
            int k = kFactor();
            this.rating += ratingDelta(this.rating, this.stats[i2 + 3], k, -1);
            int opponentK = kFactorFor(i);
            this.stats[i2 + 3] += ratingDelta(this.stats[i2 + 3], this.rating, opponentK, 1);
            this.gamesPlayed++;
            this.stats[i2 + 4]++;
            this.stats[i2 + 1]++;
            this.updated = true;
        }
    }

    /**
     * Restores the constructor's values but leaves updated as it is, so a blocked rating stays
     * blocked until allowUpdate.
     */
    public final void reset() {
        int i = 0;
        while (i < this.stats.length) {
            this.stats[i] = 0;
            i++;
        }
        i = 0;
        while (i < 8) {
            this.stats[(i * 5) + 3] = (i * 100) + 1200;
            i++;
        }
        i = 0;
        while (i < this.expertFlags.length) {
            this.expertFlags[i] = false;
            i++;
        }
        this.masterReached = false;
        this.rating = 1500;
        this.gamesPlayed = 0;
    }

    /**
     * Both sides get the draw delta and slot 2 counts the draw; the opponent's delta again uses
     * the player's new rating.
     */
    public final void recordDraw(int i) {
        if (!this.updated) {
            int i2 = i * 5;
            int k = kFactor();
            this.rating += ratingDelta(this.rating, this.stats[i2 + 3], k, 0);
            int opponentK = kFactorFor(i);
            this.stats[i2 + 3] += ratingDelta(this.stats[i2 + 3], this.rating, opponentK, 0);
            this.gamesPlayed++;
            this.stats[i2 + 4]++;
            this.stats[i2 + 2]++;
            this.updated = true;
        }
    }

    /**
     * Returns a copy of the five ints for opponent i: wins, losses, draws, rating and games
     * played.
     */
    public final int[] getRecord(int i) {
        int[] record = new int[5];
        System.arraycopy(this.stats, i * 5, record, 0, 5);
        return record;
    }
}
