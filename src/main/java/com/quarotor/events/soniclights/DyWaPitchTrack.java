package com.quarotor.events.soniclights;

import java.util.Arrays;

/**
 * Dynamic wavelet pitch tracker (Larson and Maddox): the samples are halved level by level with a
 * Haar-like average; at each level the maxima and minima that follow a zero crossing and pass an
 * amplitude threshold give the most common distance between peaks, and two levels agreeing on it
 * give the period. Samples are taken at 44100 Hz, the detector's sample rate.
 */
public class DyWaPitchTrack {

    private static final double SAMPLE_RATE = 44100.0;
    private static final int MAX_FLWT_LEVELS = 6;
    private static final double MAX_F = 3000.0;
    private static final int DIFFERENCE_LEVELS_N = 3;
    private static final double MAXIMA_THRESHOLD_RATIO = 0.75;

    private int sampleCount;

    /**
     * sampleCount is the number of samples each computePitch call reads; only the largest power
     * of two not above it is used.
     */
    public DyWaPitchTrack(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * Returns the pitch in Hz of the first sampleCount samples, or 0 when none is found.
     */
    public double computePitch(double[] samples) {
        int count = Math.min(sampleCount, samples.length);
        return computeWaveletPitch(samples, count);
    }

    private static int floorPower2(int value) {
        int power = 1;
        while (power * 2 <= value) {
            power *= 2;
        }
        return power;
    }

    private double computeWaveletPitch(double[] samples, int count) {
        double pitchF = 0.0;

        if (count < 2) {
            return pitchF;
        }

        // Must be a power of two
        int sampleNb = floorPower2(count);

        double[] sam = new double[sampleNb];
        System.arraycopy(samples, 0, sam, 0, sampleNb);
        int curSamNb = sampleNb;

        int[] distances = new int[sampleNb];
        int[] mins = new int[sampleNb];
        int[] maxs = new int[sampleNb];

        // DC and the amplitude threshold
        double theDC = 0.0;
        double maxValue = 0.0;
        double minValue = 0.0;
        for (int i = 0; i < sampleNb; i++) {
            double si = sam[i];
            theDC += si;
            if (si > maxValue) {
                maxValue = si;
            }
            if (si < minValue) {
                minValue = si;
            }
        }
        theDC = theDC / sampleNb;
        maxValue -= theDC;
        minValue -= theDC;
        double amplitudeMax = (maxValue > -minValue ? maxValue : -minValue);
        double amplitudeThreshold = amplitudeMax * MAXIMA_THRESHOLD_RATIO;

        // Levels, starting without downsampling
        int curLevel = 0;
        double curModeDistance = -1.0;

        while (true) {
            // Peaks closer than delta would be above MAX_F
            int delta = (int) (SAMPLE_RATE / ((1 << curLevel) * MAX_F));

            if (curSamNb < 2) {
                return pitchF;
            }

            // The first maximum after an upward zero crossing and the first minimum after a
            // downward one, if beyond the threshold and at least delta after the previous one
            double previousDV = -1000;
            int nbMins = 0;
            int nbMaxs = 0;
            int lastMinIndex = -1000000;
            int lastMaxIndex = -1000000;
            boolean findMax = false;
            boolean findMin = false;
            for (int i = 2; i < curSamNb; i++) {
                double si = sam[i] - theDC;
                double si1 = sam[i - 1] - theDC;

                if (si1 <= 0 && si > 0) {
                    findMax = true;
                }
                if (si1 >= 0 && si < 0) {
                    findMin = true;
                }

                double dv = si - si1;

                if (previousDV > -1000) {
                    if (findMin && previousDV < 0 && dv >= 0) {
                        if (Math.abs(si) >= amplitudeThreshold && i > lastMinIndex + delta) {
                            mins[nbMins++] = i;
                            lastMinIndex = i;
                            findMin = false;
                        }
                    }
                    if (findMax && previousDV > 0 && dv <= 0) {
                        if (Math.abs(si) >= amplitudeThreshold && i > lastMaxIndex + delta) {
                            maxs[nbMaxs++] = i;
                            lastMaxIndex = i;
                            findMax = false;
                        }
                    }
                }

                previousDV = dv;
            }

            if (nbMins == 0 && nbMaxs == 0) {
                // No peaks at all
                return pitchF;
            }

            // Distances between each peak and the next DIFFERENCE_LEVELS_N - 1 peaks of its kind
            Arrays.fill(distances, 0);
            for (int i = 0; i < nbMins; i++) {
                for (int j = 1; j < DIFFERENCE_LEVELS_N; j++) {
                    if (i + j < nbMins) {
                        distances[Math.abs(mins[i] - mins[i + j])]++;
                    }
                }
            }
            for (int i = 0; i < nbMaxs; i++) {
                for (int j = 1; j < DIFFERENCE_LEVELS_N; j++) {
                    if (i + j < nbMaxs) {
                        distances[Math.abs(maxs[i] - maxs[i + j])]++;
                    }
                }
            }

            // The distance with the most neighbours within delta; on a tie the double of the
            // best one wins
            int bestDistance = -1;
            int bestValue = -1;
            for (int i = 0; i < curSamNb; i++) {
                int summed = 0;
                for (int j = -delta; j <= delta; j++) {
                    if (i + j >= 0 && i + j < curSamNb) {
                        summed += distances[i + j];
                    }
                }
                if (summed == bestValue) {
                    if (i == 2 * bestDistance) {
                        bestDistance = i;
                    }
                } else if (summed > bestValue) {
                    bestValue = summed;
                    bestDistance = i;
                }
            }

            // The mode distance: the average of the distances around the best one
            double distAvg = 0.0;
            double nbDists = 0;
            for (int j = -delta; j <= delta; j++) {
                if (bestDistance + j >= 0 && bestDistance + j < sampleNb) {
                    int nbDist = distances[bestDistance + j];
                    if (nbDist > 0) {
                        nbDists += nbDist;
                        distAvg += (bestDistance + j) * nbDist;
                    }
                }
            }
            distAvg /= nbDists;

            // Two consecutive levels with similar mode distances give the pitch
            if (curModeDistance > -1.0) {
                double similarity = Math.abs(distAvg * 2 - curModeDistance);
                if (similarity <= 2 * delta) {
                    return SAMPLE_RATE / ((1 << (curLevel - 1)) * curModeDistance);
                }
            }

            // Not similar: go on to the next level
            curModeDistance = distAvg;

            curLevel++;
            if (curLevel >= MAX_FLWT_LEVELS) {
                return pitchF;
            }

            // Downsample
            if (curSamNb < 2) {
                return pitchF;
            }
            for (int i = 0; i < curSamNb / 2; i++) {
                sam[i] = (sam[2 * i] + sam[2 * i + 1]) / 2.0;
            }
            curSamNb /= 2;
        }
    }
}
