package ufpa.dsp;

/**
 * Base class of DSP; the place for its real-time helpers.
 */
public class RealTimeDSP
{
}
