/*
 * Probes double arithmetic once, in the static initializer, and stores the base, digit count,
 * rounding mode, epsilons, exponent range, XMIN and XMAX in static fields. Each stage builds on
 * the ones before it: the base comes first, then the digit count, then the rounding mode and the
 * epsilons, then the exponent limits. XMAX comes last because it needs EPSNEG, XMIN and both
 * exponents.
 */
package com.xj.jnumeric.Floating;

public class FloatChar {
	private static final double one=1E0, two=2E0, ZERO=0.0D;
	/****************************************************************\
	* 							       *
	* This Java function computes the floating point environment   *
	* constants for the local machine.			       *
	*							       *
	\****************************************************************/
	public static int IBETA, IT, IRND, NGRD, IEXP, MACHEP, NEGEP, MINEXP, MAXEXP;
	public static double BETA, EPS, EPSNEG, XMIN, XMAX;
	static {
		FLCHAR();
	}
	public void FloatChar() {
	}
	private static void FLCHAR(){
		int i, j, itmp, iexp, iz, k, mx, nxres;
		double a, b, bet, betai, tmp, tmp1, t0, t, z;
//		  Determine IBETA and BETA.

		a = one;
		// Doubles a until adding one no longer moves it by exactly one, which puts a past the
		// precision limit.
		do {
			a += a;
			tmp = a + one;
			tmp = tmp - a;
		}    while(tmp - one == 0);
		b = one;
		// The first power of two b that changes a makes the difference tmp - a equal to the base.
		do {
			b += b;
			tmp = a + b;
			itmp = (int)(tmp - a);
		}   while(itmp == 0);
		IBETA = itmp;
		BETA = (double)IBETA;

//		Determine IT, IRND.
		IT = 0;
		// IT counts the multiplications by BETA until adding one to b no longer survives.
		b = one; do {IT++; b *= BETA; tmp = b + one;
		          tmp = tmp - b;}              while(tmp-one == 0);
		                IRND = 0;
		bet = BETA / two;
		tmp = a + bet;
		tmp = tmp - a;
		// Rounding is detected when adding half a base unit changes a.
		if (tmp != ZERO)  IRND = 1;
		tmp1 = a + BETA;
		tmp = tmp1 + bet;
		tmp = tmp - tmp1;
		if(IRND==0 && tmp!=ZERO)  IRND = 2;

//		Determine NEGEP, EPSNEG
		NEGEP = IT + 3;
		betai = one / BETA;
		a = one;
		// Starts at BETA^-(IT+3), below the expected epsilon, and scales up until 1 - a differs
		// from 1.
		for(i=1; i<=NEGEP; i++){a *= betai;}
		b = a;
		tmp = one - a;
		while(tmp-one==0) {a *= BETA; NEGEP--;
		tmp = one - a;}
		NEGEP = -NEGEP;
		EPSNEG = a;

//		Determine MACHEP, EPS

		MACHEP = -IT - 3;
		a = b;
		tmp = one + a;
		while(tmp-one==0) {a *= BETA; MACHEP++;
		tmp = one + a;
		}
		EPS = a;

//		Detetmine NGRD
		NGRD = 0; tmp = one + EPS;
		tmp = tmp * one;
		tmp = tmp - one;
		if(IRND==0 && tmp!=ZERO)	NGRD = 1;

//		Determine IEXP, MINEXP and XMIN
		i = 0; k = 1; z = betai; t0 = one + EPS; nxres = 0;
		for(;;) {
			a = z; z = a * a;
			tmp = z * one;
			// Squaring stops at underflow to zero, at a loss of monotonicity, or when the low bit
			// is lost; by then k holds 2^i.
			if(tmp + tmp==ZERO || Math.abs(z)>=a || z * t0 * betai * BETA==z) break;
			i++; k += k;
		}

		if(IBETA==10) {
	//	  decimal base: count the powers of ten
			iexp = 2; iz = IBETA;
			while(k>=iz) {iz *= IBETA; iexp++;}
			mx = iz + iz - 1;
		} else {
			iexp = i + 1;
			mx = k + k;
		}

		for(;;) {
			XMIN = a; a *= betai;
			tmp = a * one;
			t = a * t0;
			// When a*(1+EPS) scaled down and back up returns a different value, nxres becomes 3
			// and XMIN takes that smaller value.
			if(tmp + tmp==ZERO && Math.abs(a)>=XMIN) break;
			k++;
			if(t * betai * BETA==a && t!=a) {nxres = 3; XMIN = a; break;}
		}
		
		MINEXP = -k;
		if(mx <= k + k - 3 && IBETA!=10) { mx += mx; iexp++;}
		MAXEXP = mx + MINEXP;
		IRND += nxres;

		if(IRND>=2) MAXEXP = MAXEXP - 2;
		i = MAXEXP + MINEXP;
		if(IBETA==2 && (i==0)) MAXEXP--;
		if((i>=20)) MAXEXP--;
		if(tmp!=a) MAXEXP = MAXEXP-2;
	
		IEXP = iexp;
	
//		Determine XMAX.
	
		XMAX = one - EPSNEG;
		if(XMAX * one!=XMAX) XMAX = one - BETA * EPSNEG;
		XMAX = XMAX/(XMIN * BETA * BETA * BETA);
		i = MAXEXP + MINEXP + 3;
		if(i>0)
			for(j=1; j<=i; j++){
				if(IBETA==2) XMAX += XMAX;
				if(IBETA!=2) XMAX *= BETA;
			}
		return;
	}
}
