// Stand-in for the MathFP fixed-point library that the game was built against, which no
// registry serves. Written from its callers: only the members the game calls, on numbers
// with 12 fraction bits (pi is 12868).
package net.jscience.util;

public final class MathFP
{
    private static final int FRACTION_BITS = 12;
    private static final double ONE = 1 << FRACTION_BITS;

    public static int toFP( int i )
    {
        return i << FRACTION_BITS;
    }

    /** a decimal string such as "37" or "-1.5" */
    public static int toFP( String s )
    {
        return (int) Math.round( Double.parseDouble( s ) * ONE );
    }

    public static int toInt( int fp )
    {
        return fp >> FRACTION_BITS;
    }

    public static int add( int a, int b )
    {
        return a + b;
    }

    public static int sub( int a, int b )
    {
        return a - b;
    }

    public static int mul( int a, int b )
    {
        return (int) ( ( (long) a * b ) >> FRACTION_BITS );
    }

    public static int div( int a, int b )
    {
        return (int) ( ( (long) a << FRACTION_BITS ) / b );
    }

    /** r in fixed-point radians */
    public static int sin( int r )
    {
        return (int) Math.round( Math.sin( r / ONE ) * ONE );
    }

    public static int cos( int r )
    {
        return (int) Math.round( Math.cos( r / ONE ) * ONE );
    }

    public static int sqrt( int fp )
    {
        return (int) Math.round( Math.sqrt( fp / ONE ) * ONE );
    }
}
