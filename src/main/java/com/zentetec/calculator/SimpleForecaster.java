package com.zentetec.calculator;

import java.util.Random;

/**
 * Makes stochastic forecasts given standard deviation (st dev), mean, and target value for
 * outcome. SimpleForecaster assumes outcome is normally distributed and calculates the probability
 * that the outcome be within some range.
 * 
 */
public class SimpleForecaster {
  protected double         probabOfSuccess;
  protected double         mean;
  protected double         stDev;
  protected int            sampleSize;
  protected long           rndSeed; // Seed used to initialize the
                                    // Random instance in makeGaussRandomArray().

  /**
   * Creates SimpleForecaster, setting sampleSize to 5000 and rndSeed to 3.
   * 
   */
  public SimpleForecaster() {
    sampleSize = 5000;
    rndSeed = 3;
  }

  /**
   * Set mean and standard deviation; set sampleSize to 5000 and rndSeed to 3.
   * 
   * @param mean
   * @param stDev
   */
  public SimpleForecaster(double mean, double stDev) {
    this();
    this.mean = mean;
    this.stDev = stDev;
  }

  /**
   * Set mean, standard deviation and sample size. rndSeed is not initialized.
   * 
   * @param mean
   * @param stDev
   * @param sampleSize
   */
  public SimpleForecaster(double mean, double stDev, int sampleSize) {
    // Does not call this(), so rndSeed keeps the default value 0 rather than 3. Results are still
    // repeatable, but for the same inputs they differ from those of the other constructors.
    this.mean = mean;
    this.stDev = stDev;
    this.sampleSize = sampleSize;
  }

  /**
   * Makes forecast. criterion must be one of: "above_equal" (inclusive), "below_equal"
   * (inclusive). target defines criteria boundary. Outcome is assumed to be a normal
   * distribution. The probability that the value for outcome complies with criterion is stored
   * and can be read with getProbabOfSuccess().
   * 
   * @param criterion
   * @param target
   * 
   * @exception CalculatorException
   */
  public void forecast(String criterion, double target) throws CalculatorException {
    // The probability is sampled, not computed in closed form: it is the share of the sampleSize
    // draws that meet the criterion. With the same seed, mean, stDev and sampleSize, the result
    // repeats exactly.
    double[] gaussRndArray = makeGaussRandomArray();

    int numSuccess = 0;
    // The criterion is matched ignoring case. A null criterion throws NullPointerException, not
    // CalculatorException.
    if (criterion.equalsIgnoreCase("above_equal")) {
      for (int i = 0; i < gaussRndArray.length; i++) {
        if (gaussRndArray[i] >= target) {
          numSuccess++;
        }
      }
    } else {
      if (criterion.equalsIgnoreCase("below_equal")) {
        for (int i = 0; i < gaussRndArray.length; i++) {
          if (gaussRndArray[i] <= target) {
            numSuccess++;
          }
        }
      } else {
        throw new CalculatorException("Exception in SimpleForecaster::forecast(). Invalid " + 
                                      "criterion " + criterion);
      }
    }
    // Example: 3900 of 5000 draws at or above the target gives 0.78. With sampleSize 0 this is
    // 0.0/0 and stores NaN.
    probabOfSuccess = (double) numSuccess / gaussRndArray.length;
    return;
  }

  /**
   * Returns 50th percentile point in forecast (equal to mean).
   * 
   * @return
   */
  public double getFiftyPercentilePoint() {
    return this.mean;
  }

  /**
   * Returns 90th percentile point in forecast (mean - 1.28 * stDev).
   * 
   * @return
   */
  public double getNinetyPercentilePoint() {
    // 1.28 is the standard normal z-value, so about 90% of outcomes lie above this point. Mean 100
    // and stDev 10 give 87.2.
    return (-1.28 * stDev + this.mean);
  }

  /**
   * Returns probability of success calculated in forecast method.
   * 
   * @return
   */
  public double getProbabOfSuccess() {
    return this.probabOfSuccess;
  }

  /**
   * Returns seed value used to initialize Random used by makeGaussRandomArray().
   * 
   * @return
   */
  public long getRndSeed() {
    return this.rndSeed;
  }

  /**
   * Returns sampleSize.
   * 
   * @return
   */
  public int getSampleSize() {
    return this.sampleSize;
  }

  /**
   * Returns stDev.
   * 
   * @return
   */
  public double getStDev() {
    return this.stDev;
  }

  /**
   * Returns 10th percentile point in forecast (mean + 1.28 * stDev).
   */
  public double getTenPercentilePoint() {
    // Mirror of getNinetyPercentilePoint(): only about 10% of outcomes lie above this point. Mean
    // 100 and stDev 10 give 112.8.
    return (1.28 * stDev + this.mean);
  }

  /**
   * Returns the value X for which there is an xPercentile percent probability that the outcome
   * value is above X. xPercentile can be one of: 1, 5, 10, 20, 25, 30, 40, 50, 60, 70, 75, 80,
   * 90, 95, 99.
   * 
   * @param xPercentile
   * @return
   * @exception CalculatorException
   *                whenever a value of xPercentile other than one of the above listed is passed
   *                as argument.
   */
  public double getXPercentilePoint(int xPercentile) throws CalculatorException {
    double xPoint;

    // The multipliers are standard normal z-values rounded to two decimals. They are positive for
    // small percentiles because the percentile counts outcomes above the point. Example: 25 with
    // mean 100 and stDev 10 gives 106.7.
    switch (xPercentile) {
      case 1:
        xPoint = (2.33 * stDev + this.mean);
        break;
      case 5:
        xPoint = (1.64 * stDev + this.mean);
        break;
      case 10:
        xPoint = (1.28 * stDev + this.mean);
        break;
      case 20:
        xPoint = (0.84 * stDev + this.mean);
        break;
      case 25:
        xPoint = (0.67 * stDev + this.mean);
        break;
      case 30:
        xPoint = (0.52 * stDev + this.mean);
        break;
      case 40:
        xPoint = (0.25 * stDev + this.mean);
        break;
      case 50:
        xPoint = (0.0 * stDev + this.mean);
        break;
      case 60:
        xPoint = (-0.25 * stDev + this.mean);
        break;
      case 70:
        xPoint = (-0.52 * stDev + this.mean);
        break;
      case 75:
        xPoint = (-0.67 * stDev + this.mean);
        break;
      case 80:
        xPoint = (-0.84 * stDev + this.mean);
        break;
      case 90:
        xPoint = (-1.28 * stDev + this.mean);
        break;
      case 95:
        xPoint = (-1.64 * stDev + this.mean);
        break;
      case 99:
        xPoint = (-2.33 * stDev + this.mean);
        break;
      default:
        throw new CalculatorException("Cannot calculate percentile point for percentile " + 
                                       xPercentile + ".");
    }
    return xPoint;
  }

  /**
   * Returns array of sampleSize size filled with gaussian points. Uses rndSeed (call
   * setRndSeed(rndSeed)), sampleSize (call setSampleSize(sampleSize)), mean and stDev as
   * parameters for the randomization. Given sigma and mean, values are calculated:
   * 
   * <PRE>
   *   g = mean + stDev * rnd.nextGaussian()
   * </PRE>
   * 
   * @return
   */
  public double[] makeGaussRandomArray() {
    // A negative sampleSize throws NegativeArraySizeException; zero returns an empty array.
    double[] array = new double[sampleSize];
    double val;
    // A new Random with the same seed is made on every call, so repeated calls return identical
    // arrays.
    Random rnd = new Random(rndSeed);

    for (int i = 0; i < sampleSize; i++) {
      val = rnd.nextGaussian();
      val = mean + stDev * val;
      array[i] = val;
    }

    return array;
  }

  /**
   * Returns array of sampleSize size filled with gaussian points. Uses the arguments seed,
   * sampleSize, mean and stDev as parameters for the randomization. A negative seed makes Random
   * choose its own seed. Given sigma and mean, values are calculated:
   * 
   * <PRE>
   *   g = mean + stDev * rnd.nextGaussian()
   * </PRE>
   * 
   * @return
   */
  public static double[] makeGaussRandomArray(double mean, double stDev, int sampleSize,
                                              long seed) {
    double[] array = new double[sampleSize];
    double val;
    Random rnd = null;
    // Only this static variant treats a negative seed as unseeded. The instance method passes
    // rndSeed to Random unchanged.
    if (seed < 0) {
      rnd = new Random(); // Let Random pick its own seed.
    } else {
      rnd = new Random(seed);
    }

    for (int i = 0; i < sampleSize; i++) {
      val = rnd.nextGaussian();
      val = mean + stDev * val;
      array[i] = val;
    }

    return array;
  }

  /**
   * Set value for seed argument, to be passed when initializing Random in makeGaussRandomArray().
   * Useful when predictable results need to be generated.
   * 
   * @param rndSeed
   */
  public void setRndSeed(long rndSeed) {
    this.rndSeed = rndSeed;
  }

  /**
   * Set value for sampleSize,
   * 
   * @param sampleSize
   */
  public void setSampleSize(int sampleSize) {
    this.sampleSize = sampleSize;
  }

  /**
   * Set value for stDev.
   * 
   * @param stDev
   */
  public void setStDev(double stDev) {
    this.stDev = stDev;
  }
}
