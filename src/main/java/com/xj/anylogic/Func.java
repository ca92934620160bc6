package com.xj.anylogic;

import Jama.Matrix;
import com.xj.random.Distr;
import com.xj.random.DistrBernoulli;
import com.xj.random.DistrBeta;
import com.xj.random.DistrBinomial;
import com.xj.random.DistrCauchy;
import com.xj.random.DistrChi2;
import com.xj.random.DistrErlang;
import com.xj.random.DistrExponential;
import com.xj.random.DistrGamma;
import com.xj.random.DistrGeometric;
import com.xj.random.DistrGumbel1;
import com.xj.random.DistrGumbel2;
import com.xj.random.DistrHypergeometric;
import com.xj.random.DistrLaplace;
import com.xj.random.DistrLogarithmic;
import com.xj.random.DistrLogistic;
import com.xj.random.DistrLognormal;
import com.xj.random.DistrNegativeBinomial;
import com.xj.random.DistrNormal;
import com.xj.random.DistrPareto;
import com.xj.random.DistrPoisson;
import com.xj.random.DistrRayleigh;
import com.xj.random.DistrTriangular;
import com.xj.random.DistrUniform;
import com.xj.random.DistrWeibull;

import java.util.Random;

/**
 * Support class for AnyLogic functions.
 *
 */

public class Func {

  // =============================================================================================
  // Random number generator

  /**
   * Function used to set default random generator. This random generator is used for
   * random sampling as default if user does not specify the random generator.
   * The default is <tt>Random</tt>, that you create by <tt>new Random()</tt> operator.
   */
  public static
  void setDefaultRandomGenerator(Random random) {
    // The generator set here is stored in Distr. Every method below without a Random argument
    // draws from it, so replacing it changes all later default samples.
    Distr.setDefaultRandomGenerator(random);
  }

  /**
   * Function used to get the default random generator. This random generator is used for
   * random sampling as default if user does not specify the random generator.
   * The default is <tt>Random</tt>, that you create by <tt>new Random()</tt> operator.
   */
  public static
  Random getDefaultRandomGenerator() {
    return Distr.getDefaultRandomGenerator();
  }

  /**
   * Function used to set default random generator.
   * This random generator is used for random sampling as default if user does not specify the random generator.
   * @see getDefaultRandomGenerator, uniform()
   */
  public static
  void setRandomGenerator(Random g) {
    // Same effect as setDefaultRandomGenerator.
    setDefaultRandomGenerator(g);
  }


    // =============================================================================================
  // Statistical distributions


  // Uniform distribution

  /**
   * Returns a uniformly distributed random value between 0 and 1 using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static
  double uniform() {
    return DistrUniform.sample();
  }

  /**
   * Returns a uniformly distributed random value between 0 and 1 using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static
  double uniform(Random rnd) {
    return DistrUniform.sample(rnd);
  }

  /**
   * Returns a uniformly distributed random value between 0 and 1, but always greater than zero.
   */
  public static
  double uniform_pos() {
    return Distr.uniform_pos();
  }

  /**
   * Returns a uniformly distributed random value between 0 and 1, but always greater than zero.
   */
  public static
  double uniform_pos(Random rnd) {
    return Distr.uniform_pos(rnd);
  }

  /**
   * Returns a uniformly distributed random value between 0 and max using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double uniform(double max) {
      return DistrUniform.sample(max);
  }

  /**
   * Returns a uniformly distributed random value between min and max using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double uniform(double min, double max) {
      return DistrUniform.sample(min, max);
  }

  /**
   * Returns a uniformly distributed random value between min and max using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double uniform(double min, double max, Random rnd) {
      return DistrUniform.sample(min, max, rnd);
  }

  /**
   * Returns a discrete uniformly distributed random value between 0 and max using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int uniform_discr(int max) {
    // The range includes both ends: 0 through max.
    return uniform_discr(0, max);
  }

  /**
   * Returns a discrete uniformly distributed random value between min and max using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int uniform_discr(int min, int max) {
    return uniform_discr(min, max, getDefaultRandomGenerator());
  }

  /**
   * Returns a discrete uniformly distributed random value between min and max using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static int uniform_discr(int min, int max, Random g) {
    // The result covers both ends, min and max. For min = 1 and max = 6, uniform(g) * 6 truncates
    // to 0..5, and adding 1 gives 1..6. This holds as long as uniform(g) stays below 1. The int
    // cast truncates toward zero, so the + min is needed after the cast.
    return (int)(uniform(g) * (max - min + 1)) + min;
  }


  // Bernoulli random

  /**
   * Returns true with probability <tt>probability</tt>
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static boolean randomTrue(double probability) {
    // A probability of 0 or less never gives true. A probability of 1 or more always does,
    // provided uniform() stays below 1.
    return uniform() < probability;
  }

  /**
   * Returns false with probability <tt>probability</tt>
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static boolean randomFalse(double probability) {
    // This is the exact complement of randomTrue for the same draw.
    return uniform() >= probability;
  }


  // Bernoulli distribution

  /**
   * Returns a bernoulli distributed random value from 0,1 using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int bernoulli(double probability) {
    return DistrBernoulli.sample(probability);
  }

  /**
   * Returns a bernoulli distributed random value from 0,1 using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static int bernoulli(double probability, Random g) {
    return DistrBernoulli.sample(probability, g);
  }


  // Beta distribution

  /**
   * Returns a beta distributed random value from [0,1] using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double beta(double alpha, double beta) {
    return DistrBeta.sample(alpha, beta);
  }

  /**
   * Returns a beta distributed random value from [min,max] using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double beta(double alpha, double beta, double min, double max) {
    return DistrBeta.sample(alpha, beta, min, max);
  }

  /**
   * Returns a beta distributed random value from [min,max] using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double beta(double alpha, double beta, double min, double max, Random g) {
    return DistrBeta.sample(alpha, beta, min, max, g);
  }


  // Binomial distribution

  /**
   * Returns a binomial distributed random intgeger using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int binomial(double p) {
    return DistrBinomial.sample(p);
  }

  /**
   * Returns a binomial distributed random intgeger using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int binomial(double p, int n) {
    return DistrBinomial.sample(p, n);
  }

  /**
   * Returns a binomial distributed random intgeger using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static int binomial(double p, int n, Random g) {
    return DistrBinomial.sample(p, n, g);
  }


  // cauchy distribution

  /**
   * Returns a cauchy distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double cauchy(double a) {
    return DistrCauchy.sample(a);
  }

  /**
   * Returns a cauchy distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double cauchy(double a, double b) {
    return DistrCauchy.sample(a, b);
  }

  /**
   * Returns a cauchy distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double cauchy(double a, double b, Random g) {
    return DistrCauchy.sample(a, b, g);
  }


  // chi^2 - distribution

  /**
   * Returns a random value sampled from the chi2-distribution with N degrees of freedom
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double chi2(double N) {
    return DistrChi2.sample(N);
  }

  /**
   * Returns a random value sampled from the chi2-distribution with N degrees of freedom
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double chi2(double N, double scale) {
    return DistrChi2.sample(N, scale);
  }

  /**
   * Returns a random value sampled from the chi2-distribution with N degrees of freedom
   * using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double chi2(double N, double scale, Random g) {
    return DistrChi2.sample(N, scale, g);
  }


  // Erlang-k distribution

  /**
   * Returns a erlang distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double erlang(double k, int mean) {
    return DistrErlang.sample(k, mean);
  }

  /**
   * Returns a erlang distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double erlang(double k, int mean, double shift) {
    return DistrErlang.sample(k, mean, shift);
  }

  /**
   * Returns a erlang distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double erlang(double k, int mean, double shift, Random g) {
    return DistrErlang.sample(k, mean, shift, g);
  }


  // The exponential (aka negative exponential) distribution

  /**
   * Returns a exponentially distributed random value using the default PRG.
   * The mean value of the distribution will equal 1.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double exponential() {
    return DistrExponential.sample();
  }

  /**
   * Returns a exponentially distributed random value using the default PRG.
   * The mean value of the distribution will equal 1/lambda.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double exponential(double lambda) {
    // DistrExponential takes the mean, not the rate. For lambda = 4 the mean is 0.25. A lambda of
    // 0 gives an infinite mean.
    return DistrExponential.sample(1.0/lambda);
  }

  /**
   * Returns a exponentially distributed random value with user-defined shift using the default PRG.
   * The mean of the distribution will equal (shift + 1/lambda).
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double exponential(double lambda, double shift) {
    // The argument is converted from rate to mean as in exponential(lambda). The shift moves the
    // whole distribution, so lambda = 2 and shift = 3 give a mean of 3.5.
    return DistrExponential.sample(1.0/lambda, shift);
  }

  /**
   * Returns a exponentially distributed random value with user-defined shift using the given PRG.
   * The mean of the distribution will equal (shift + 1/lambda).
   * @see setRandomGenerator, Random()
   */
  public static double exponential(double lambda, double shift, Random g) {
    // The rate is converted to a mean the same way, and the draw uses the given generator.
    return DistrExponential.sample(1.0/lambda, shift, g);
  }


  // Gamma distribution

  /**
   * Returns a gamma distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double gamma(double k, double theta) {
    return DistrGamma.sample(k, theta);
  }

  /**
   * Returns a gamma distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double gamma(double k, double theta, double shift) {
    return DistrGamma.sample(k, theta, shift);
  }

  /**
   * Returns a gamma distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double gamma(double k, double theta, double shift, Random g) {
    return DistrGamma.sample(k, theta, shift, g);
  }


  // Geometric distribution

  /**
   * Returns a geometrical distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int geometric(double p) {
    return DistrGeometric.sample(p);
  }

  /**
   * Returns a geometrical distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static int geometric(double p, Random g) {
    return DistrGeometric.sample(p, g);
  }


  // Hypergeometric distribution

  /**
   * Returns a hypergeometrical distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random(int n1, int N1, int N2)
   */
  public static int hypergeometric(int n1, int N1, int N2) {
    // The arguments are passed in a different order and form: N1, then N2 - N1, then n1. For n1 =
    // 5, N1 = 10 and N2 = 30 the call receives 10, 20, 5.
    return DistrHypergeometric.sample(N1, N2 - N1, n1);
  }

  /**
   * Returns a hypergeometrical distributed random value using the given PRG.
   * @see setRandomGenerator, Random, Random(int n1, int N1, int N2)
   */
  public static int hypergeometric(int n1, int N1, int N2, Random g) {
    // Same argument mapping as the default-generator overload.
    return DistrHypergeometric.sample(N1, N2 - N1, n1, g);
  }


  // Gumbel1 distribution

  /**
   * Returns a gumbel1 (smallest extrem value) distributed random value using the default PRG.
   * Gumbel1 is computed as: a + b * log( -log(1-PR[0,1]) )<br>
   * where b = 1/sqrt(var * 6/PI^2) and a = m - gamma * b
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double gumbel1(double m, double var) {
    return DistrGumbel1.sample(m, var);
    }

  /**
   * Returns a gumbel1 (smallest extrem value) distributed random value using the given PRG.
   * Gumbel1 is computed as: a + b * log( -log(1-PR[0,1]) )<br>
   * where b = 1/sqrt(var * 6/PI^2) and a = m - gamma * b
   * @see setRandomGenerator
   */
  public static double gumbel1(double m, double var, Random g) {
    return DistrGumbel1.sample(m, var, g);
    }


  // Gumbel2 distribution

  /**
   * Returns a gumbel2 (largest extrem value) distributed random value using the default PRG.
   * Gumbel2 is computed as: m + u * sqrt(var / (sqrt(6)/PI) * RN)<br>
   * where RN is a randu-Variate
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double gumbel2(double m, double var) {
    return DistrGumbel2.sample(m, var);
  }

  /**
   * Returns a gumbel2 (largest extrem value) distributed random value using the given PRG.
   * Gumbel2 is computed as: m + u * sqrt(var / (sqrt(6)/PI) * RN)<br>
   * where RN is a randu-Variate
   * @see setRandomGenerator
   */
  public static double gumbel2(double m, double var, Random g) {
    return DistrGumbel2.sample(m, var, g);
    }


  // The laplace distribution

  /**
   * Returns a laplace distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double laplace(double m, double std) {
    return DistrLaplace.sample(m, std);
  }

  /**
   * Returns a laplace distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double laplace(double m, double std, Random g) {
    return DistrLaplace.sample(m, std, g);
  }


  // The logarithmic distribution

  /**
   * Returns a logarithmically distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int logarithmic(double p) {
    return DistrLogarithmic.sample(p);
  }

  /**
   * Returns a logarithmically distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static int logarithmic(double p, Random g) {
    return DistrLogarithmic.sample(p, g);
  }


  // The logistic distribution

  /**
   * Returns a logistic distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double logistic(double m, double k) {
    return DistrLogistic.sample(m, k);
  }

  /**
   * Returns a logistic distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double logistic(double m, double k, Random g) {
    return DistrLogistic.sample(m, k, g);
  }


  // The lognormal distribution

  /**
   * Returns a lognormally distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double lognormal(double zeta, double sigma, double shift) {
    return DistrLognormal.sample(zeta, sigma, shift);
  }

  /**
   *  Returns a lognormally distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double lognormal(double zeta, double sigma, double shift, Random g) {
    return DistrLognormal.sample(zeta, sigma, shift, g);
  }


  // The negative binomial distribution

  /**
   * Returns a NEGATIVE BINOMIAL distributed random value using the default PRG.
   * The distribution is parameterized in terms of the
   * mean and variance. For NEGATIVE BINOMIAL(r,q), the mean = r*(1-q)/q,
   * and variance = r*(1-q)/q^2.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double negativeBinomial(double mean, double variance) {
    return DistrNegativeBinomial.sample(mean, variance);
  }

  /**
   * Returns a NEGATIVE BINOMIAL distributed random value using the given PRG.
   * The distribution is parameterized in terms of the
   * mean and variance. For NEGATIVE BINOMIAL(r,q), the mean = r*(1-q)/q,
   * and variance = r*(1-q)/q^2.
   * @see setRandomGenerator, Random()
   */
  public static double negativeBinomial(double mean, double variance, Random g) {
    return DistrNegativeBinomial.sample(mean, variance, g);
  }


  // normal distribution with mean 0 and variance 1

  /**
   * Returns a N(0,1) normally distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double normal() {
    return DistrNormal.sample();
  }

  /**
   * Returns a N(0,variance) normally distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double normal(double variance) {
    return DistrNormal.sample(variance);
  }

  /**
   * Returns a N(mean,variance) normally distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double normal(double mean, double variance) {
    return DistrNormal.sample(mean, variance);
  }

  /**
   * Returns a N(mean,variance) normally distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double normal(double mean, double variance, Random g) {
      return DistrNormal.sample(mean, variance, g);
  }


  // pareto distribution

  /**
   * Returns a PARETO distributed random value using the default PRG.
   * Pareto(a) = a/u<br>
   * where u is a uniform variate
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double pareto(double a) {
    return DistrPareto.sample(a);
  }

  /**
   * Returns a PARETO distributed random value using the default PRG.
   * Pareto(a,b) = state + a/u^(1/b)<br>
   * where u is a uniform variate
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double pareto(double a, double b) {
    return DistrPareto.sample(a, b);
  }

  /**
   * Returns a PARETO distributed random value using the given PRG.
   * Pareto(a,b,state) = state + a/u^(1/b)<br>
   * where u is a uniform variate
   * @see setRandomGenerator, Random()
   */
  public static double pareto(double a, double b, Random g) {
    return DistrPareto.sample(a, b, g);
  }


  // The Poisson distribution

  /**
   * Returns a poisson distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static int poisson(double mean) {
    return DistrPoisson.sample(mean);
  }

  /**
   * Returns a poisson distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static int poisson(double mean, Random g) {
      return DistrPoisson.sample(mean, g);
  }


  // Rayleigh distribution

  /**
   * Returns a rayleigh distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double rayleigh(double b) {
    return DistrRayleigh.sample(b);
  }

  /**
   * Returns a rayleigh distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double rayleigh(double b, double shift) {
    return DistrRayleigh.sample(b, shift);
  }

  /**
   * Returns a rayleigh distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double rayleigh(double b, double shift, Random g) {
    return DistrRayleigh.sample(b, shift, g);
  }


  // Triangular distribution

  /**
   * Returns a Triangular distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double triangular(double a, double b) {
    return DistrTriangular.sample(a, b);
  }

  /**
   * Returns a Triangular distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double triangular(double a, double b, double c) {
    return DistrTriangular.sample(a, b, c);
  }

  /**
   * Returns a Triangular distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double triangular(double a, double b, double c, Random g) {
      return DistrTriangular.sample(a, b, c, g);
  }


  // The weibull distribution

  /**
   * Returns a weibull distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double weibull(double a, double b) {
    return DistrWeibull.sample(b, a);
  }

  /**
   * Returns a weibull distributed random value using the default PRG.
   * @see setRandomGenerator, getDefaultRandomGenerator, Random()
   */
  public static double weibull(double a, double b, double shift) {
    return DistrWeibull.sample(a, b, shift);
  }

  /**
   * Returns a weibull distributed random value using the given PRG.
   * @see setRandomGenerator, Random()
   */
  public static double weibull(double a, double b, double shift, Random g) {
    return DistrWeibull.sample(a, b, shift, g);
  }

  // =============================================================================================
  // Mathematical functions

  /**
  * Returns the absolute value of a number.
  */
  public static
  double abs(double x) {
    return Math.abs(x);
  }

  /**
  * Computes the inverse cosine of its argument.
  */
  public static
  double acos(double x) {
    return Math.acos(x);
  }

  /**
  * Computes the inverse sine of its argument.
  */
  public static
  double asin(double x) {
    return Math.asin(x);
  }

  /**
  * Computes the inverse tangent of its argument.
  */
  public static
  double atan(double x) {
    return Math.atan(x);
  }

  /**
  * Computes the inverse tangent of the ratio of its arguments.
  */
  public static
  double atan2(double y, double x) {
    return Math.atan2(y, x);
  }

  /**
  * Computes the next closest integer greater or equal to the argument.
  */
  public static
  double ceil(double x) {
  return Math.ceil(x);
  }

  /**
  * Computes the cosine of its argument.
  */
  public static
  double cos(double x) {
  return Math.cos(x);
  }

  /**
  * Computes the exponential of its argument.
  */
  public static
  double exp(double x) {
    return Math.exp(x);
  }

  /**
  * Computes the exponential of its argument.
  */
  public static
  HyperArray exp(HyperArray x) {
    // Applies Math.exp to each element through the shared _exp_func.
    return HyperArray.customFunc(x, _exp_func);
  }

  /**
   * This single stateless instance is reused by every exp(HyperArray) call.
   */
  private static
  HyperArray.UnaryFunc _exp_func = new HyperArray.UnaryFunc() {
    public double f(double v) {return Math.exp(v);};
  };

  /**
  * Computes the largest integer less or equal to the argument.
  */
  public static
  double floor(double x) {
    return Math.floor(x);
  }

  /**
  * Computes the natural logarithm of its argument.
  */
  public static
  double log(double x) {
    return Math.log(x);
  }

  /**
  * Computes the larger of 2 arguments.
  */
  public static
  double max(double x, double y) {
    return Math.max(x, y);
  }

  /**
  * Computes the smaller of 2 arguments.
  */
  public static
  double min(double x, double y) {
    return Math.min(x, y);
  }

  /**
  * Computes x^y.
  */
  public static
  double pow(double x, double y) {
    return Math.pow(x, y);
  }

  /**
  * Returns the integral double closest to the argument.
  */
  public static
  double rint(double x) {
    return Math.rint(x);
  }

  /**
  * Computes the sine of its argument.
  */
  public static
  double sin(double x) {
    return Math.sin(x);
  }

  /**
  * Computes the square root of its argument.
  */
  public static
  double sqrt(double x) {
    return Math.sqrt(x);
  }

  /**
  * Computes the tangent of its argument.
  */
  public static
  double tan(double x) {
    return Math.tan(x);
  }

  /**
   * Converts an angle measured in radians to an approximately equivalent
   * angle measured in degrees.
   */
  public static
  double toDegrees(double angrad) {
    return Math.toDegrees(angrad);
  }

  /**
   * Converts an angle measured in degrees to an approximately equivalent
   * angle measured in radians.
   */
  public static
  double toRadians(double angdeg) {
    return Math.toRadians(angdeg);
  }



  /** Creates a matrix by rows of array elements */
  public static Matrix matrixByRows(int m, int n, double[] rows)
  {
    // Unpacks a flat row-major array. For m = 2 and n = 3, a[1][2] takes rows[1*3+2] = rows[5].
    // rows must hold at least m*n values, or indexing throws ArrayIndexOutOfBoundsException.
    double[][] a = new double[m][n];
    for (int i = 0; i < m; i++)
      for (int j = 0; j < n; j++) a[i][j] = rows[i*n+j];

    return new Matrix(a, m, n);
  }




  // Arithmetic operators for every combination of scalars, matrices and hyper arrays, e.g.:
  // var a[] = {1, 2, 3};
  // var b[] = {4, 5, 6};
  // var c = a + b;

  public static HyperArray add(HyperArray x, HyperArray y) {
      return HyperArray.add(x, y);
  }
  public static HyperArray add(HyperArray x, double y) {
      return HyperArray.add(x, y);
  }
  public static HyperArray add(double x, HyperArray y) {
      return HyperArray.add(x, y);
  }
  public static Matrix add(Matrix x, Matrix y) {
      return x.plus(y);
  }
  public static double add(double x, double y) {
      return x + y;
  }

  public static HyperArray sub(HyperArray x, double y) {
      return HyperArray.sub(x, y);
  }
  public static HyperArray sub(double x, HyperArray y) {
      return HyperArray.sub(x, y);
  }
  public static HyperArray sub(HyperArray x, HyperArray y) {
      return HyperArray.sub(x, y);
  }
  public static Matrix sub(Matrix x, Matrix y) {
      return x.minus(y);
  }
  public static double sub(double x, double y) {
      return x - y;
  }

  public static HyperArray mul(double x, HyperArray y) {
      return HyperArray.mul(x, y);
  }
  public static HyperArray mul(HyperArray x, double y) {
      return HyperArray.mul(x, y);
  }
  public static HyperArray mul(HyperArray x, HyperArray y) {
      return HyperArray.mul(x, y);
  }
  public static Matrix mul(Matrix x, Matrix y) {
      return x.times(y);
  }
  public static Matrix mul(double x, Matrix y) {
      return y.times(x);
  }
  public static Matrix mul(Matrix x, double y) {
      return x.times(y);
  }
  public static double mul(double x, double y) {
      return x * y;
  }

  public static HyperArray div(HyperArray x, HyperArray y) {
      return HyperArray.div(x, y);
  }
  public static HyperArray div(HyperArray x, double y) {
      return HyperArray.div(x, y);
  }
  public static HyperArray div(double x, HyperArray y) {
      return HyperArray.div(x, y);
  }
  public static Matrix div(Matrix x, Matrix y) {
    // solveTranspose returns the transpose of X with X * y = x, so transposing it back gives right
    // division, x times the inverse of y.
    return y.solveTranspose(x).transpose();
  }
  public static Matrix divRight(Matrix x, Matrix y) {
      // solve finds X with y * X = x, which is left division, the inverse of y times x.
      return y.solve(x);
  }
  public static Matrix div(double x, Matrix y) {
    // Needs y to be square and invertible. The inverse is formed explicitly and then scaled by x.
    return y.inverse().times(x);
  }
  public static Matrix div(Matrix x, double y) {
    // Multiplies by the reciprocal. A y of 0 gives infinite or NaN elements.
    return x.times(1.0/y);
  }
  public static double div(double x, double y) {
    return x / y;
  }

  public static HyperArray pow(HyperArray x, double y) {
    return HyperArray.pow(x, y);
  }
  public static HyperArray pow(double x, HyperArray y) {
    return HyperArray.pow(x, y);
  }

  public static HyperArray min(HyperArray x, HyperArray y) {
    return HyperArray.min(x, y);
  }
  public static HyperArray min(HyperArray x, double y) {
    return HyperArray.min(x, y);
  }
  public static HyperArray min(double x, HyperArray y) {
    // min is symmetric, so the arguments are swapped to reuse the (HyperArray, double) form.
    return HyperArray.min(y, x);
  }

  public static HyperArray max(HyperArray x, HyperArray y) {
    return HyperArray.max(x, y);
  }
  public static HyperArray max(HyperArray x, double y) {
    return HyperArray.max(x, y);
  }
  public static HyperArray max(double x, HyperArray y) {
    // max is symmetric, so the arguments are swapped to reuse the (HyperArray, double) form.
    return HyperArray.max(y, x);
  }


  public static Matrix neg(Matrix x) {
    return x.uminus();
  }
  public static HyperArray neg(HyperArray x) {
    return x.uminus();
  }
  public static double neg(double x) {
    return -x;
  }

  /** Performs a scalar product of matrices */
  public static double scalar(Matrix a, Matrix b) {
    // Both matrices must have the same shape.
    if (a.getColumnDimension() != b.getColumnDimension() ||
        a.getRowDimension() != b.getRowDimension())
        throw new IllegalArgumentException("Matrix dimensions must agree.");

    double sum = 0;
    double[][] az = a.getArray(); double[][] bz = b.getArray();
    // This is the Frobenius inner product, the sum of element-wise products. For [[1,2]] and
    // [[3,4]] it gives 1*3 + 2*4 = 11.
    for (int x = 0; x < az.length; x++)
        for (int y = 0; y < az[0].length; y++)
            sum += az[x][y] * bz[x][y];

    return sum;
  }

  /**
   * Returns one of the elements of the matrix.
   * @param x Can be row or column vector.
   * @param y index
   */
  public static double get(Matrix x, int y) {
    // Any matrix with more than one row is indexed as a column vector, and only column 0 is read.
    if (x.getRowDimension() > 1) return x.get(y, 0);
    // Consider 1x1 matrix as row vector
    return x.get(0, y);
  }

  /**
   * Returns one of the elements of the matrix.
   * @param x The matrix
   * @param row Row
   * @param col Column
   */
  public static double get(Matrix x, int row, int col) {
    return x.get(row, col);
  }

  /** Slicing operators, based on get() and sum() functions */
  public static HyperArray get(HyperArray x, EnumItem i) { return x.get(i); }
  public static HyperArray get(HyperArray x, EnumItem i, EnumItem i2) { return x.get(i, i2); }
  public static HyperArray get(HyperArray x, EnumItem i, EnumItem i2, EnumItem i3) { return x.get(i, i2, i3); }
  public static HyperArray get(HyperArray x, EnumItem i, EnumItem i2, EnumItem i3, EnumItem i4) { return x.get(i, i2, i3, i4); }

  public static HyperArray sum(HyperArray x, EnumItem i) { return x.sum(i); }
  public static HyperArray sum(HyperArray x, EnumItem i, EnumItem i2) { return x.sum(i, i2); }
  public static HyperArray sum(HyperArray x, EnumItem i, EnumItem i2, EnumItem i3) { return x.sum(i, i2, i3); }
  public static HyperArray sum(HyperArray x, EnumItem i, EnumItem i2, EnumItem i3, EnumItem i4) { return x.sum(i, i2, i3, i4); }

  public static HyperArray min(HyperArray h, EnumItem i) { return HyperArray.min(h, new EnumItem[] {i}); }
  public static HyperArray min(HyperArray h, EnumItem i, EnumItem i2) { return HyperArray.min(h, new EnumItem[] {i, i2}); }
  public static HyperArray min(HyperArray h, EnumItem i, EnumItem i2, EnumItem i3) { return HyperArray.min(h, new EnumItem[] {i, i2, i3}); }
  public static HyperArray min(HyperArray h, EnumItem i, EnumItem i2, EnumItem i3, EnumItem i4) { return HyperArray.min(h, new EnumItem[] {i, i2, i3, i4}); }

  public static HyperArray max(HyperArray h, EnumItem i) { return HyperArray.max(h, new EnumItem[] {i}); }
  public static HyperArray max(HyperArray h, EnumItem i, EnumItem i2) { return HyperArray.max(h, new EnumItem[] {i, i2}); }
  public static HyperArray max(HyperArray h, EnumItem i, EnumItem i2, EnumItem i3) { return HyperArray.max(h, new EnumItem[] {i, i2, i3}); }
  public static HyperArray max(HyperArray h, EnumItem i, EnumItem i2, EnumItem i3, EnumItem i4) { return HyperArray.max(h, new EnumItem[] {i, i2, i3, i4}); }

  public static double todouble(double x) { return x; }
  public static Matrix toMatrix(double x) { return new Matrix(1, 1, x); }
  /**
   * Wraps the scalar as a hyper array with no dimensions and a single element.
   */
  public static HyperArray toHyperArray(double x) { return new HyperArray(new EnumItem[] {}, new double[] {x}); }

  public static HyperArray toHyperArray(HyperArray x, double y) {
    // Adding y to a fresh array shaped like x spreads the scalar over every element of x's
    // dimensions.
    return HyperArray.add(y, new HyperArray(x.getDimensions()));
  }
  public static HyperArray toHyperArray(HyperArray x, Matrix y) {
    Engine.error("Unable to convert matrix to hyper array. Subscripts are unknown.");
    // Always returns null, after Engine.error has been called.
    return x == null || y == null ? null : null; // null statement to avoid warning messages
  }
  public static HyperArray toHyperArray(HyperArray x, HyperArray y) {
    // Adding y to an array shaped like x spreads y across x's dimensions. The result is returned
    // even when the error below is reported.
    HyperArray tmp = HyperArray.add(y, new HyperArray(x.getDimensions()));
    if (tmp.getDimensions().length != x.getDimensions().length)
    Engine.error("Dimenstions of hyper array in right-hand side " +
        "must be enclosed in the dimension of the left-hand side variable");

    return tmp;
  }

  public static double todouble(Matrix x) {
    // The error is only recorded. Element (0,0) is still returned, even for larger matrices.
    if (x.getRowDimension() != 1 || x.getColumnDimension() != 1) {
        Engine.setError("Matrix having more than 1 element cannot be converted to a scalar.");
    }
    return x.get(0, 0);
  }
  public static Matrix toMatrix(Matrix x) { return x; }
  public static HyperArray toHyperArray(Matrix x) {
    Engine.error("Unable to convert matrix to hyper array. Subscripts are unknown.");
    // Always returns null after reporting the error.
    return x == null ? null : null; // null statement to avoid warning messages
  }

  public static double todouble(HyperArray x) { return x.doubleValue(); }
  public static Matrix toMatrix(HyperArray x) {
    Engine.error("Unable to convert hyper matrix to regualar matrix.");
    // Always returns null after reporting the error.
    return x == null ? null : null; // null statement to avoid warning messages
  }
  public static HyperArray toHyperArray(HyperArray x) { return x; }

  public static double zidz(double x, double y) {
    double tmp = x / y;
    // 0/0 gives NaN, which maps to 0.
    if (Double.isNaN(tmp)) return 0;
    // Division by zero with a nonzero numerator, and any overflow to infinity, also give 0. For
    // example, 1/0 gives 0.
    if (Double.isInfinite(tmp)) return 0;
    return tmp;
  }
  public static HyperArray zidz(double x, HyperArray y) {
    // Divides element-wise, then replaces every NaN or infinite result with 0.
    return xidz_matrix(div(x, y), 0);
  }
  public static HyperArray zidz(HyperArray x, double y) {
    return xidz_matrix(div(x, y), 0);
  }
  public static HyperArray zidz(HyperArray x, HyperArray y) {
    return xidz_matrix(div(x, y), 0);
  }

  public static double xidz(double x, double y, double z) {
    double tmp = x / y;
    // Same rule as zidz, but the fallback is z: xidz(1, 0, 5) gives 5.
    if (Double.isNaN(tmp)) return z;
    if (Double.isInfinite(tmp)) return z;
    return tmp;
  }
  public static HyperArray xidz(double x, HyperArray y, double z) {
    return xidz_matrix(div(x, y), z);
  }
  public static HyperArray xidz(HyperArray x, double y, double z) {
    return xidz_matrix(div(x, y), z);
  }
  public static HyperArray xidz(HyperArray x, HyperArray y, double z) {
    return xidz_matrix(div(x, y), z);
  }

  // Replaces NaN and infinite elements in place with the given value
  private static
  HyperArray xidz_matrix(HyperArray ha, double z) {
    // Overwrites the array's elements directly and returns the same object, so the array passed in
    // is changed as well.
    double[] x = ha.getArray();
    for (int i = 0; i < x.length; i++)
        if (Double.isNaN(x[i])) x[i] = z;
        else if (Double.isInfinite(x[i])) x[i] = z;

    return ha;
  }


  public static double limitMin(double x, double y) {
    // Result is never below y. For x = 2 and y = 5 it gives 5.
    return x < y ? y : x;
  }
  public static double limitMax(double x, double y) {
    // Result is never above y. For x = 7 and y = 5 it gives 5.
    return x < y ? x : y;
  }
  public static double limit(double min, double x, double max) {
    // Checks min first, so if min > max, a value below min returns min. For min = 0 and max = 10,
    // x = -3 gives 0 and x = 12 gives 10.
    return x < min ? min : x > max ? max : x;
  }


  public static double getTime() {
    // Reads the model time from the global engine instance.
    return Engine.engine.timeManager.getTime();
  }


}
