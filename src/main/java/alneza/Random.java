package alneza;

/**
 * Randomness source for alneza; SecureRandom is the implementation shown here.
 */
public interface Random {
    byte[] bytes_NTtOWj4(int count);

    /**
     * In SecureRandom this is in [0, 1) with 53 random bits.
     */
    double nextDouble();

    /** Uniform in `[0, bound)`. */
    int nextInt(int bound);
}
