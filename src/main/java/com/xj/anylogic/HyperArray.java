/*
 * Stores a dense table of doubles over a list of enumerated dimensions in one flat array in
 * row-major order, the last dimension varying fastest. A cell's offset is the sum of each
 * coordinate times the product of the sizes of the dimensions after it. Cells are addressed by
 * EnumItem, matched to a dimension by reference to its root and placed by its id. Arithmetic
 * between two arrays broadcasts: the result takes the first operand's dimensions followed by any
 * new ones of the second, and each operand is read at the coordinates it has. Reductions collapse
 * named dimensions, while get and set read or write slices in which some dimensions are pinned.
 * The array-taking constructors, getArray, getDimensions and the scalar operations can leave
 * storage or dimension lists shared between instances.
 */
package com.xj.anylogic;

import java.io.PrintWriter;

public class HyperArray {

	/**
	 * Operation codes passed to doBinaryOp, whose switch picks the cell formula; only OP_CUSTOM
	 * reads the callback, and any other value throws.
	 */
	private static final int OP_ADD = 0;
	private static final int OP_SUB = 1;
	private static final int OP_MUL = 2;
	private static final int OP_DIV = 3;
	private static final int OP_MIN = 4;
	private static final int OP_MAX = 5;
	private static final int OP_POW = 6;
	private static final int OP_CUSTOM = 7;
	/**
	 * Dimensions in layout order; constructors and the scalar operations store this reference as
	 * given, so several instances may hold the same array object.
	 */
	private EnumIndex[] dims;
	/**
	 * Cells in row-major order; its length is the product of the dimension sizes, which is 1 for
	 * an empty dimension list.
	 */
	private double[] values;

	/**
	 * Fixed-arity constructors wrap their arguments in an array and defer to the array-based
	 * constructor, so each gets the same size rule and zero fill.
	 */
	public HyperArray(EnumIndex enumIndex) {
		this(new EnumIndex[] { enumIndex });
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2) {
		this(new EnumIndex[] { enumIndex, enumIndex2 });
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, EnumIndex enumIndex3) {
		this(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3 });
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, EnumIndex enumIndex3, EnumIndex enumIndex4) {
		this(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3, enumIndex4 });
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, EnumIndex enumIndex3, EnumIndex enumIndex4, EnumIndex enumIndex5) {
		this(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3, enumIndex4, enumIndex5 });
	}

	/**
	 * Fixed-arity forms of the data-taking constructor; the given array follows the same
	 * adopt-or-copy rule.
	 */
	public HyperArray(EnumIndex enumIndex, double[] array) {
		this(new EnumIndex[] { enumIndex }, array);
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, double[] array) {
		this(new EnumIndex[] { enumIndex, enumIndex2 }, array);
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, EnumIndex enumIndex3, double[] array) {
		this(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3 }, array);
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, EnumIndex enumIndex3, EnumIndex enumIndex4, double[] array) {
		this(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3, enumIndex4 }, array);
	}

	public HyperArray(EnumIndex enumIndex, EnumIndex enumIndex2, EnumIndex enumIndex3, EnumIndex enumIndex4, EnumIndex enumIndex5, double[] array) {
		this(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3, enumIndex4, enumIndex5 }, array);
	}

	/**
	 * Size is the product of items() over all dimensions: sizes 2, 3 and 4 give 24 cells, and an
	 * empty list gives one cell holding a scalar. Cells start at 0.0 because Java zero-fills new
	 * double arrays.
	 */
	public HyperArray(EnumIndex[] enumIndexs) {
		this.dims = enumIndexs;
		int i = 1;
		for (int j = 0; j < enumIndexs.length; j++) {
			i *= enumIndexs[j].items();
		}

		this.values = new double[i];
	}

	/**
	 * Adopts array itself when its length already equals the computed size, so later writes
	 * through either reference are seen by both. Otherwise copies the leading part into a fresh
	 * zeroed array: with size 6, a 4-element input fills cells 0 to 3 and leaves 4 and 5 at zero,
	 * and a 9-element input keeps only its first 6.
	 */
	public HyperArray(EnumIndex[] enumIndexs, double[] array) {
		this.dims = enumIndexs;
		int i = 1;
		for (int j = 0; j < enumIndexs.length; j++) {
			i *= enumIndexs[j].items();
		}

		if (array.length != i) {
			this.values = new double[i];
			System.arraycopy(array, 0, this.values, 0, Math.min(i, array.length));
		}
		else {
			this.values = array;
		}
	}

	/**
	 * Builds zeroed storage through the dimension-only constructor first, then overwrites every
	 * cell with value.
	 */
	public HyperArray(EnumIndex[] enumIndexs, double value) {
		this(enumIndexs);
		for (int j = 0; j < this.values.length; j++) {
			this.values[j] = value;
		}

	}

	/**
	 * The enumIndexs argument is not read; the result takes the dimensions and a copy of the
	 * values of array.
	 */
	public HyperArray(EnumIndex[] enumIndexs, HyperArray array) {
		this(array);
	}

	/**
	 * Passes a fresh array of matching length, which the data constructor adopts, then copies the
	 * values into it; the dimension array itself stays shared with aMatrix1.
	 */
	public HyperArray(HyperArray aMatrix1) {
		this(aMatrix1.dims, new double[aMatrix1.values.length]);
		System.arraycopy(aMatrix1.values, 0, this.values, 0, this.values.length);
	}

	public int getElements() {
		return this.values.length;
	}

	/**
	 * Returns the live backing array, so writes into it change this HyperArray; after assign the
	 * returned array is no longer the one in use.
	 */
	public double[] getArray() {
		return this.values;
	}

	/**
	 * Returns the stored dimension array itself, which other instances may also hold.
	 */
	public EnumIndex[] getDimensions() {
		return this.dims;
	}

	/**
	 * Writes value into every cell that matches enumItems on the fixed dimensions; dimensions with no
	 * item are walked in full. Items match dimensions by reference to their root; an item whose
	 * root is not a dimension is ignored, and when two items share a root the first wins.
	 */
	public void set(EnumItem[] enumItems, double value) {
		int i2 = 0;
		// flags marks dimensions pinned by an item, positions holds the current coordinate of each
		// dimension, and strides the flat step of each.
		final boolean[] flags = new boolean[this.dims.length];
		final int[] strides = new int[this.dims.length];
		final int[] positions = new int[this.dims.length];
		int k = 0;
		while (k < this.dims.length) {
			flags[k] = false;
			positions[k] = 0;
			int l = 0;
			while (true) {
				if (l >= enumItems.length) {
					break;
				}

				if (this.dims[k] == enumItems[l].root) {
					flags[k] = true;
					positions[k] = enumItems[l].id;
					break;
				}

				++l;
			}

			++k;
		}

		// Row-major strides: the last dimension steps by one and each earlier one by the product
		// of the later sizes. k starts at the offset of the first matching cell, with free
		// dimensions at zero; for sizes 2,3 with the first pinned at id 1, k starts at 3.
		strides[this.dims.length - 1] = 1;
		k = positions[this.dims.length - 1];
		int i3 = this.dims.length - 2;
		while (i3 >= 0) {
			strides[i3] = strides[i3 + 1] * this.dims[i3 + 1].items();
			k += positions[i3] * strides[i3];
			--i3;
		}

		// Odometer walk: advance the last free dimension, and on reaching its size reset it to
		// zero and carry into the next free one to the left. done stays 1 only when every free
		// dimension wrapped, or when none is free, so a single fully pinned cell is written once.
		// In the 2,3 example cells 3, 4 and 5 are written.
		int done = 0;
		do {
			this.values[k] = value;
			done = 1;
			int idx = this.dims.length - 1;
			while (true) {
				if (idx < 0) {
					break;
				}

				if (!flags[idx]) {
					positions[idx]++;
					if (positions[idx] != this.dims[idx].items()) {
						done = 0;
						break;
					}

					done = 1;
					positions[idx] = 0;
				}

				--idx;
			}

			if (done != 0) {
				break;
			}

			// The offset is rebuilt from all positions each step, pinned ones included, rather
			// than adjusted incrementally.
			k = 0;
			for (i2 = 0; i2 < this.dims.length; ++i2) {
				k += positions[i2] * strides[i2];
			}

		} while (true);
	}

	/**
	 * Copies aMatrix into the slice of this picked by enumItems. Each free dimension of this is
	 * matched by reference to a dimension of aMatrix; where aMatrix has no such dimension its
	 * values repeat along it, and aMatrix dimensions absent from this are read only at position
	 * zero. With this over A(2),B(3), A pinned to id 1 and aMatrix over B(3), target cells 3, 4, 5
	 * take source cells 0, 1, 2.
	 */
	public void set(EnumItem[] enumItems, HyperArray aMatrix) {
		int l = 0;
		int i3 = 0;
		// Any item whose root is also a dimension of aMatrix throws before anything is written, so
		// the source never varies along a pinned dimension.
		while (i3 < enumItems.length) {
			int j3 = 0;
			while (j3 < aMatrix.dims.length) {
				if (enumItems[i3].root == aMatrix.dims[j3]) {
					throw new RuntimeException("error description");
				}

				++j3;
			}

			++i3;
		}

		// dimMap gives, for each free dimension of this, its position in aMatrix or -1; pinned
		// dimensions keep -1 since they are never looked up.
		int[] dimMap = new int[this.dims.length];
		boolean[] fixed = new boolean[this.dims.length];
		int[] strides = new int[this.dims.length];
		int[] sourceStrides = new int[aMatrix.dims.length];
		int[] positions = new int[this.dims.length];
		int i2 = 0;
		while (i2 < this.dims.length) {
			fixed[i2] = false;
			dimMap[i2] = -1;
			positions[i2] = 0;
			int i4 = 0;
			while (true) {
				if (i4 >= enumItems.length) {
					break;
				}

				if (this.dims[i2] == enumItems[i4].root) {
					fixed[i2] = true;
					positions[i2] = enumItems[i4].id;
					break;
				}

				++i4;
			}

			if (!fixed[i2]) {
				for (int i5 = 0; i5 < aMatrix.dims.length; ++i5) {
					if (this.dims[i2] == aMatrix.dims[i5]) {
						dimMap[i2] = i5;
						break;
					}
				}
			}

			++i2;
		}

		// Both stride tables follow the same row-major rule; j starts at 0 because every free
		// coordinate starts at zero.
		sourceStrides[aMatrix.dims.length - 1] = 1;
		strides[this.dims.length - 1] = 1;
		int k = positions[this.dims.length - 1];
		int j = 0;
		i3 = aMatrix.dims.length - 2;
		while (i3 >= 0) {
			sourceStrides[i3] = sourceStrides[i3 + 1] * aMatrix.dims[i3 + 1].items();
			--i3;
		}

		i3 = this.dims.length - 2;
		while (i3 >= 0) {
			strides[i3] = strides[i3 + 1] * this.dims[i3 + 1].items();
			k += positions[i3] * strides[i3];
			--i3;
		}

		int done = 0;
		do {
			this.values[k] = aMatrix.values[j];
			done = 1;
			int idx = this.dims.length - 1;
			while (true) {
				if (idx < 0) {
					break;
				}

				if (!fixed[idx]) {
					positions[idx]++;
					if (positions[idx] != this.dims[idx].items()) {
						done = 0;
						break;
					}

					done = 1;
					positions[idx] = 0;
				}

				--idx;
			}

			if (done != 0) {
				break;
			}

			// Source offset j sums only mapped dimensions, which is what repeats source values
			// along dimensions aMatrix lacks.
			k = 0;
			j = 0;
			for (l = 0; l < this.dims.length; ++l) {
				k += positions[l] * strides[l];
				if (dimMap[l] != -1) {
					j += positions[l] * sourceStrides[dimMap[l]];
				}
			}

		} while (true);
	}

	/**
	 * A rank-one array with one item is read directly by the item's id, and the item's root is not
	 * compared; otherwise the sub-array is built and must hold exactly one element, or doubleValue
	 * throws.
	 */
	public double getDouble(EnumItem[] enumItems) {
		if (this.dims.length == 1 && enumItems.length == 1) {
			return this.values[enumItems[0].id];
		}

		return this.get(enumItems).doubleValue();
	}

	/**
	 * Returns a new array over the dimensions not pinned by enumItems, in their original order,
	 * holding copies of the matching cells. keptIndexes is sized by subtracting the item count, so
	 * each item must pin a distinct dimension of aMatrix. With aMatrix over A(2),B(3) and B pinned
	 * to id 2, the result over A takes source cells 2 and 5; pinning every dimension gives a
	 * rank-zero array of one cell.
	 */
	private static HyperArray getSubArray(HyperArray aMatrix, EnumItem[] enumItems) {
		int i = 0;
		int l = 0;
		final boolean[] isFixed = new boolean[aMatrix.dims.length];
		final int[] positions = new int[aMatrix.dims.length];
		final int[] resultDim = new int[aMatrix.dims.length];
		final EnumIndex[] sourceIndexes = new EnumIndex[aMatrix.dims.length];
		final EnumIndex[] keptIndexes = new EnumIndex[aMatrix.dims.length - enumItems.length];
		for (int i2 = 0; i2 < aMatrix.dims.length; ++i2) {
			isFixed[i2] = false;
			int i3 = 0;
			while (true) {
				if (i3 >= enumItems.length) {
					break;
				}

				if (aMatrix.dims[i2] == enumItems[i3].root) {
					positions[i2] = enumItems[i3].id;
					isFixed[i2] = true;
					break;
				}

				++i3;
			}

			if (!isFixed[i2]) {
				keptIndexes[l++] = aMatrix.dims[i2];
			}
		}

		// sourceDim maps each result dimension back to its position in aMatrix, so result offsets
		// can be computed from the source coordinates.
		final int[] subPositions = new int[keptIndexes.length];
		final int[] sourceDim = new int[keptIndexes.length];
		final EnumIndex[] resultIndexes = new EnumIndex[keptIndexes.length];
		final HyperArray aMatrix2 = new HyperArray(keptIndexes);
		int i4 = 0;
		while (i4 < aMatrix2.dims.length) {
			subPositions[i4] = 0;
			sourceDim[i4] = -1;
			resultIndexes[i4] = aMatrix2.dims[i4];
			++i4;
		}

		int i5 = 0;
		for (i = 0; i < aMatrix.dims.length; ++i) {
			sourceIndexes[i] = aMatrix.dims[i];
			resultDim[i] = -1;
			for (int k = 0; k < aMatrix2.dims.length; ++k) {
				if (sourceIndexes[i] == resultIndexes[k]) {
					resultDim[i] = k;
					sourceDim[k] = i;
				}
			}
		}

		// The guard skips the last result stride when every dimension is pinned and the result has
		// no dimensions.
		final int[] strides = new int[aMatrix.dims.length];
		final int[] subStrides = new int[aMatrix2.dims.length];
		strides[aMatrix.dims.length - 1] = 1;
		if (aMatrix2.dims.length > 0) {
			subStrides[aMatrix2.dims.length - 1] = 1;
		}

		int i6 = aMatrix.dims.length - 2;
		while (i6 >= 0) {
			strides[i6] = strides[i6 + 1] * aMatrix.dims[i6 + 1].items();
			--i6;
		}

		i6 = aMatrix2.dims.length - 2;
		while (i6 >= 0) {
			subStrides[i6] = subStrides[i6 + 1] * aMatrix2.dims[i6 + 1].items();
			--i6;
		}

		// Unpinned coordinates start at zero, so i5 begins at the offset of the first selected
		// source cell.
		boolean done = false;
		for (i6 = 0; i6 < aMatrix.dims.length; ++i6) {
			if (!isFixed[i6]) {
				positions[i6] = 0;
			}

			i5 += positions[i6] * strides[i6];
		}

		int i7 = 0;
		// Same odometer walk as set, over the unpinned source dimensions; i5 and i7 are recomputed
		// from positions after each carry, with i7 reading only the kept dimensions through
		// sourceDim.
		do {
			aMatrix2.values[i7] = aMatrix.values[i5];
			done = true;
			int n2 = aMatrix.dims.length - 1;
			while (true) {
				if (n2 < 0) {
					break;
				}

				if (!isFixed[n2]) {
					++positions[n2];
					if (positions[n2] != aMatrix.dims[n2].items()) {
						done = false;
						break;
					}

					done = true;
					positions[n2] = 0;
				}

				--n2;
			}

			if (done) {
				break;
			}

			i5 = 0;
			for (i6 = 0; i6 < aMatrix.dims.length; ++i6) {
				i5 += positions[i6] * strides[i6];
			}

			i7 = 0;
			i6 = 0;
			while (i6 < aMatrix2.dims.length) {
				i7 += positions[sourceDim[i6]] * subStrides[i6];
				++i6;
			}
		} while (true);

		return aMatrix2;
	}

	/**
	 * Adds aMatrix over the listed dimensions in one pass and returns a new array over the
	 * remaining ones in their original order. Each listed index must be a distinct dimension of
	 * aMatrix, since the kept list is sized by subtraction. Summing A(2),B(3) over A adds source
	 * cells 0 and 3 into result cell 0, 1 and 4 into cell 1, and 2 and 5 into cell 2. Listing
	 * every dimension gives a one-cell total.
	 */
	public static HyperArray sum(HyperArray aMatrix, EnumIndex[] indexes) {
		int i = 0;
		int l = 0;
		final EnumIndex[] keptIndexes = new EnumIndex[aMatrix.dims.length - indexes.length];
		final int[] coords = new int[aMatrix.dims.length];
		final int[] resultDim = new int[aMatrix.dims.length];
		final EnumIndex[] sourceIndexes = new EnumIndex[aMatrix.dims.length];
		final int[] resultCoords = new int[keptIndexes.length];
		final int[] sourceDim = new int[keptIndexes.length];
		final EnumIndex[] resultIndexes = new EnumIndex[keptIndexes.length];
		int i2 = 0;
		while (i2 < aMatrix.dims.length) {
			boolean summedOut = false;
			for (int j = 0; j < indexes.length; ++j) {
				if (aMatrix.dims[i2] == indexes[j]) {
					summedOut = true;
					break;
				}
			}

			if (!summedOut) {
				keptIndexes[l++] = aMatrix.dims[i2];
			}

			++i2;
		}

		final HyperArray aMatrix2 = new HyperArray(keptIndexes);
		int i3 = 0;
		while (i3 < aMatrix2.dims.length) {
			resultCoords[i3] = 0;
			sourceDim[i3] = -1;
			resultIndexes[i3] = aMatrix2.dims[i3];
			++i3;
		}

		for (i = 0; i < aMatrix.dims.length; ++i) {
			coords[i] = 0;
			resultDim[i] = -1;
			sourceIndexes[i] = aMatrix.dims[i];
			for (int i5 = 0; i5 < aMatrix2.dims.length; ++i5) {
				if (sourceIndexes[i] == resultIndexes[i5]) {
					resultDim[i] = i5;
					sourceDim[i5] = i;
				}
			}
		}

		final int[] strides = new int[aMatrix.dims.length];
		final int[] subStrides = new int[aMatrix2.dims.length];
		strides[aMatrix.dims.length - 1] = 1;
		if (aMatrix2.dims.length > 0) {
			subStrides[aMatrix2.dims.length - 1] = 1;
		}
		int i6 = aMatrix.dims.length - 2;
		while (i6 >= 0) {
			strides[i6] = strides[i6 + 1] * aMatrix.dims[i6 + 1].items();
			--i6;
		}

		i6 = aMatrix2.dims.length - 2;
		while (i6 >= 0) {
			subStrides[i6] = subStrides[i6 + 1] * aMatrix2.dims[i6 + 1].items();
			--i6;
		}

		// Each source flat index is split into coordinates by dividing by strides from the first
		// dimension on: with strides 3,1, index 4 gives coordinates 1 and 1. Only kept coordinates
		// are copied into resultCoords, whose offset picks the result cell.
		i6 = 0;
		while (i6 < aMatrix.values.length) {
			int i7 = i6;
			int i8 = 0;
			while (i8 < strides.length) {
				coords[i8] = i7 / strides[i8];
				i7 -= coords[i8] * strides[i8];
				if (resultDim[i8] != -1) {
					resultCoords[resultDim[i8]] = coords[i8];
				}

				++i8;
			}

			int i9 = 0;
			int i10 = 0;
			while (i10 < subStrides.length) {
				i9 += resultCoords[i10] * subStrides[i10];
				++i10;
			}

			// Accumulation relies on the constructor's zero fill of the result.
			aMatrix2.values[i9] += aMatrix.values[i6];
			++i6;
		}

		return aMatrix2;
	}

	/**
	 * Like the static sum, but keeps the smallest source value in each result cell; the dimension
	 * layout and coordinate split are the same.
	 */
	public static HyperArray min(HyperArray aMatrix, EnumIndex[] indexes) {
		int i = 0;
		int l = 0;
		final EnumIndex[] keptIndexes = new EnumIndex[aMatrix.dims.length - indexes.length];
		final int[] coords = new int[aMatrix.dims.length];
		final int[] resultDim = new int[aMatrix.dims.length];
		final EnumIndex[] sourceIndexes = new EnumIndex[aMatrix.dims.length];
		final int[] resultCoords = new int[keptIndexes.length];
		final int[] sourceDim = new int[keptIndexes.length];
		final EnumIndex[] resultIndexes = new EnumIndex[keptIndexes.length];
		int i2 = 0;
		while (i2 < aMatrix.dims.length) {
			boolean summedOut = false;
			for (int j = 0; j < indexes.length; ++j) {
				if (aMatrix.dims[i2] == indexes[j]) {
					summedOut = true;
					break;
				}
			}

			if (!summedOut) {
				keptIndexes[l++] = aMatrix.dims[i2];
			}

			++i2;
		}

		final HyperArray aMatrix2 = new HyperArray(keptIndexes);
		// unset marks cells not yet written, so the first source value seeds each cell instead of
		// competing with the constructor's 0, which would otherwise win for all-positive input.
		final boolean[] unset = new boolean[aMatrix2.values.length];
		for (int i3 = 0; i3 < unset.length; ++i3) {
			unset[i3] = true;
		}

		int i4 = 0;
		while (i4 < aMatrix2.dims.length) {
			resultCoords[i4] = 0;
			sourceDim[i4] = -1;
			resultIndexes[i4] = aMatrix2.dims[i4];
			++i4;
		}

		for (i = 0; i < aMatrix.dims.length; ++i) {
			coords[i] = 0;
			resultDim[i] = -1;
			sourceIndexes[i] = aMatrix.dims[i];
			for (int i6 = 0; i6 < aMatrix2.dims.length; ++i6) {
				if (sourceIndexes[i] == resultIndexes[i6]) {
					resultDim[i] = i6;
					sourceDim[i6] = i;
				}
			}
		}

		final int[] strides = new int[aMatrix.dims.length];
		final int[] subStrides = new int[aMatrix2.dims.length];
		strides[aMatrix.dims.length - 1] = 1;
		if (aMatrix2.dims.length > 0) {
			subStrides[aMatrix2.dims.length - 1] = 1;
		}
		int i7 = aMatrix.dims.length - 2;
		while (i7 >= 0) {
			strides[i7] = strides[i7 + 1] * aMatrix.dims[i7 + 1].items();
			--i7;
		}

		i7 = aMatrix2.dims.length - 2;
		while (i7 >= 0) {
			subStrides[i7] = subStrides[i7 + 1] * aMatrix2.dims[i7 + 1].items();
			--i7;
		}

		i7 = 0;
		while (i7 < aMatrix.values.length) {
			int i8 = i7;
			int i9 = 0;
			while (i9 < strides.length) {
				coords[i9] = i8 / strides[i9];
				i8 -= coords[i9] * strides[i9];
				if (resultDim[i9] != -1) {
					resultCoords[resultDim[i9]] = coords[i9];
				}

				++i9;
			}

			int i10 = 0;
			int i11 = 0;
			while (i11 < subStrides.length) {
				i10 += resultCoords[i11] * subStrides[i11];
				++i11;
			}

			// Strict comparison means a later value equal to the stored one does not rewrite the
			// cell.
			if (aMatrix2.values[i10] > aMatrix.values[i7] || unset[i10]) {
				aMatrix2.values[i10] = aMatrix.values[i7];
				unset[i10] = false;
			}

			++i7;
		}

		return aMatrix2;
	}

	/**
	 * Mirror of the static min over dimensions: keeps the largest value per result cell, and the
	 * unset flags stop the constructor's zero from winning over all-negative input.
	 */
	public static HyperArray max(HyperArray aMatrix, EnumIndex[] indexes) {
		int i = 0;
		int l = 0;
		final EnumIndex[] keptIndexes = new EnumIndex[aMatrix.dims.length - indexes.length];
		final int[] coords = new int[aMatrix.dims.length];
		final int[] resultDim = new int[aMatrix.dims.length];
		final EnumIndex[] sourceIndexes = new EnumIndex[aMatrix.dims.length];
		final int[] resultCoords = new int[keptIndexes.length];
		final int[] sourceDim = new int[keptIndexes.length];
		final EnumIndex[] resultIndexes = new EnumIndex[keptIndexes.length];
		int i2 = 0;
		while (i2 < aMatrix.dims.length) {
			boolean summedOut = false;
			for (int j = 0; j < indexes.length; ++j) {
				if (aMatrix.dims[i2] == indexes[j]) {
					summedOut = true;
					break;
				}
			}

			if (!summedOut) {
				keptIndexes[l++] = aMatrix.dims[i2];
			}

			++i2;
		}

		final HyperArray aMatrix2 = new HyperArray(keptIndexes);
		final boolean[] unset = new boolean[aMatrix2.values.length];
		for (int i3 = 0; i3 < unset.length; ++i3) {
			unset[i3] = true;
		}

		int i4 = 0;
		while (i4 < aMatrix2.dims.length) {
			resultCoords[i4] = 0;
			sourceDim[i4] = -1;
			resultIndexes[i4] = aMatrix2.dims[i4];
			++i4;
		}

		for (i = 0; i < aMatrix.dims.length; ++i) {
			coords[i] = 0;
			resultDim[i] = -1;
			sourceIndexes[i] = aMatrix.dims[i];
			for (int i6 = 0; i6 < aMatrix2.dims.length; ++i6) {
				if (sourceIndexes[i] == resultIndexes[i6]) {
					resultDim[i] = i6;
					sourceDim[i6] = i;
				}
			}
		}

		final int[] strides = new int[aMatrix.dims.length];
		final int[] subStrides = new int[aMatrix2.dims.length];
		strides[aMatrix.dims.length - 1] = 1;
		if (aMatrix2.dims.length > 0) {
			subStrides[aMatrix2.dims.length - 1] = 1;
		}
		int i7 = aMatrix.dims.length - 2;
		while (i7 >= 0) {
			strides[i7] = strides[i7 + 1] * aMatrix.dims[i7 + 1].items();
			--i7;
		}

		i7 = aMatrix2.dims.length - 2;
		while (i7 >= 0) {
			subStrides[i7] = subStrides[i7 + 1] * aMatrix2.dims[i7 + 1].items();
			--i7;
		}

		i7 = 0;
		while (i7 < aMatrix.values.length) {
			int i8 = i7;
			int i9 = 0;
			while (i9 < strides.length) {
				coords[i9] = i8 / strides[i9];
				i8 -= coords[i9] * strides[i9];
				if (resultDim[i9] != -1) {
					resultCoords[resultDim[i9]] = coords[i9];
				}

				++i9;
			}

			int i10 = 0;
			int i11 = 0;
			while (i11 < subStrides.length) {
				i10 += resultCoords[i11] * subStrides[i11];
				++i11;
			}

			// The first value reaching a cell is stored whatever it is; after that only a strictly
			// larger one replaces it.
			if (aMatrix2.values[i10] < aMatrix.values[i7] || unset[i10]) {
				aMatrix2.values[i10] = aMatrix.values[i7];
				unset[i10] = false;
			}

			++i7;
		}

		return aMatrix2;
	}

	/**
	 * The seven named arithmetic entry points differ only in the operation code handed to
	 * doBinaryOp; none passes a callback.
	 */
	public static HyperArray add(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_ADD, null);
	}

	public static HyperArray sub(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_SUB, null);
	}

	public static HyperArray mul(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_MUL, null);
	}

	public static HyperArray div(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_DIV, null);
	}

	public static HyperArray min(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_MIN, null);
	}

	public static HyperArray max(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_MAX, null);
	}

	public static HyperArray pow(HyperArray aMatrix, HyperArray aMatrix2) {
		return doBinaryOp(aMatrix, aMatrix2, OP_POW, null);
	}

	/**
	 * Broadcasting engine for two arrays. The result carries every dimension of aMatrix in order,
	 * followed by dimensions of aMatrix2 it lacks; each result cell is split into coordinates,
	 * projected onto each operand and combined. With aMatrix over A(2),B(3) and aMatrix2 over
	 * B(3), result cell 5 has coordinates 1,2 and reads aMatrix cell 5 and aMatrix2 cell 2; with
	 * aMatrix2 over C(4) instead, the result is A,B,C of 24 cells.
	 */
	private static HyperArray doBinaryOp(final HyperArray aMatrix, final HyperArray aMatrix2, final int operation, final BinaryFunc callback) {
		int i = 0;
		final int[] coords1 = new int[aMatrix.dims.length];
		final int[] coords2 = new int[aMatrix2.dims.length];
		final int[] strides1 = new int[aMatrix.dims.length];
		final int[] strides2 = new int[aMatrix2.dims.length];
		// These guards let either operand have no dimensions; such an operand has no strides and
		// is read at offset 0 for every result cell.
		if (aMatrix.dims.length > 0) {
			strides1[aMatrix.dims.length - 1] = 1;
		}
		if (aMatrix2.dims.length > 0) {
			strides2[aMatrix2.dims.length - 1] = 1;
		}
		int i2 = aMatrix.dims.length - 2;
		while (i2 >= 0) {
			strides1[i2] = strides1[i2 + 1] * aMatrix.dims[i2 + 1].items();
			--i2;
		}

		i2 = aMatrix2.dims.length - 2;
		while (i2 >= 0) {
			strides2[i2] = strides2[i2 + 1] * aMatrix2.dims[i2 + 1].items();
			--i2;
		}

		int resultDimensions = aMatrix.dims.length;
		final int[] dimInFirst = new int[aMatrix2.dims.length];
		// dimInFirst maps each aMatrix2 dimension to its position in aMatrix, or -1 when it is new and
		// widens the result.
		for (int i3 = 0; i3 < aMatrix2.dims.length; ++i3) {
			dimInFirst[i3] = -1;
			for (int j = 0; j < aMatrix.dims.length; ++j) {
				if (aMatrix.dims[j] == aMatrix2.dims[i3]) {
					dimInFirst[i3] = j;
					break;
				}
			}

			if (dimInFirst[i3] == -1) {
				++resultDimensions;
			}
		}

		final EnumIndex[] resultIndexes = new EnumIndex[resultDimensions];
		final int[] resultStrides = new int[resultDimensions];
		final int[] firstDim = new int[resultDimensions];
		final int[] secondDim = new int[resultDimensions];
		final int[] resultCoords = new int[resultDimensions];
		int j2 = 0;
		while (j2 < resultDimensions) {
			// firstDim and secondDim map a result dimension to its position in aMatrix and aMatrix2; -1
			// means that operand does not vary along it.
			firstDim[j2] = (secondDim[j2] = -1);
			++j2;
		}

		// The result's leading dimensions are aMatrix's, in its order, so firstDim is set to the
		// identity there; new dimensions of aMatrix2 follow in its order.
		int j3 = 0;
		for (i = 0; i < aMatrix.dims.length; ++i) {
			resultIndexes[i] = aMatrix.dims[i];
			firstDim[i] = i;
		}

		i = aMatrix.dims.length;
		for (j3 = 0; j3 < aMatrix2.dims.length; ++j3) {
			if (dimInFirst[j3] == -1) {
				resultIndexes[i] = aMatrix2.dims[j3];
				secondDim[i] = j3;
				++i;
			}
			else {
				// firstDim is the identity over aMatrix's dimensions, so this marks the shared
				// result dimension as also driving aMatrix2.
				secondDim[firstDim[dimInFirst[j3]]] = j3;
			}
		}

		final HyperArray aMatrix3 = new HyperArray(resultIndexes);
		if (resultDimensions > 0) {
			resultStrides[resultDimensions - 1] = 1;
		}
		int j4 = resultDimensions - 2;
		while (j4 >= 0) {
			resultStrides[j4] = resultStrides[j4 + 1] * aMatrix3.dims[j4 + 1].items();
			--j4;
		}

		int i4 = 0;
		// Every aMatrix2 dimension is either appended or shared, so each coords2 entry is
		// rewritten for every cell, and every coords1 entry likewise.
		while (i4 < aMatrix3.values.length) {
			int i5 = i4;
			int i6 = 0;
			while (i6 < resultStrides.length) {
				resultCoords[i6] = i5 / resultStrides[i6];
				i5 -= resultCoords[i6] * resultStrides[i6];
				if (firstDim[i6] != -1) {
					coords1[firstDim[i6]] = resultCoords[i6];
				}

				if (secondDim[i6] != -1) {
					coords2[secondDim[i6]] = resultCoords[i6];
				}

				++i6;
			}

			int k = 0;
			int i7 = 0;
			int l = 0;
			while (l < aMatrix.dims.length) {
				k += coords1[l] * strides1[l];
				++l;
			}

			for (l = 0; l < aMatrix2.dims.length; ++l) {
				i7 += coords2[l] * strides2[l];
			}

			// Division follows IEEE rules, giving an infinity or NaN rather than throwing on a
			// zero divisor.
			switch (operation) {
			case OP_ADD: {
				aMatrix3.values[i4] = aMatrix.values[k] + aMatrix2.values[i7];
				break;
			}

			case OP_SUB: {
				aMatrix3.values[i4] = aMatrix.values[k] - aMatrix2.values[i7];
				break;
			}

			case OP_MUL: {
				aMatrix3.values[i4] = aMatrix.values[k] * aMatrix2.values[i7];
				break;
			}

			case OP_DIV: {
				aMatrix3.values[i4] = aMatrix.values[k] / aMatrix2.values[i7];
				break;
			}

			case OP_MIN: {
				aMatrix3.values[i4] = Math.min(aMatrix.values[k], aMatrix2.values[i7]);
				break;
			}

			case OP_MAX: {
				aMatrix3.values[i4] = Math.max(aMatrix.values[k], aMatrix2.values[i7]);
				break;
			}

			case OP_POW: {
				aMatrix3.values[i4] = Math.pow(aMatrix.values[k], aMatrix2.values[i7]);
				break;
			}

			// Only customFunc supplies a callback, so this branch alone dereferences it; the other
			// codes ignore it.
			case OP_CUSTOM: {
				aMatrix3.values[i4] = callback.f(aMatrix.values[k], aMatrix2.values[i7]);
				break;
			}

			default: {
				throw new RuntimeException(new StringBuffer().append("Wrong operation code (").append(operation).append(") in HyperArray").toString());
			}
			}

			++i4;
		}

		return aMatrix3;
	}

	/**
	 * Calls callback once per cell in flat row-major order, so a stateful callback sees cells in
	 * that order.
	 */
	public static HyperArray customFunc(EnumIndex[] enumIndexs, NullaryFunc callback) {
		HyperArray result = new HyperArray(enumIndexs);
		double[] resultValues = result.getArray();
		for (int i = 0; i < resultValues.length; i++) {
			resultValues[i] = callback.f();
		}
		return result;
	}

	/**
	 * Applies callback to each cell at the same flat offset; the result reuses aMatrix's dimension
	 * array.
	 */
	public static HyperArray customFunc(HyperArray aMatrix, UnaryFunc callback) {
		HyperArray result = new HyperArray(aMatrix.dims);
		double[] resultValues = result.getArray();
		double[] sourceValues = aMatrix.getArray();
		for (int i = 0; i < resultValues.length; i++) {
			resultValues[i] = callback.f(sourceValues[i]);
		}
		return result;
	}

	public static HyperArray customFunc(HyperArray aMatrix, HyperArray aMatrix2, BinaryFunc callback) {
		return doBinaryOp(aMatrix, aMatrix2, OP_CUSTOM, callback);
	}

	/**
	 * Subtracts with broadcasting and requires every difference to be exactly 0.0, so arrays over
	 * different dimensions can compare equal: an array over A whose cells are all 2.0 equals a
	 * rank-zero array holding 2.0. Any NaN, or equal infinities whose difference is NaN, makes the
	 * result false.
	 */
	public static boolean equals(HyperArray aMatrix, HyperArray aMatrix2) {
		aMatrix = sub(aMatrix, aMatrix2);
		for (int i = 0; i < aMatrix.values.length; ++i) {
			if (aMatrix.values[i] != 0.0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact comparison of every cell with a; an array with no cells compares equal to any value.
	 */
	public static boolean equals(final HyperArray aMatrix, final double a) {
		for (int i = 0; i < aMatrix.values.length; ++i) {
			if (aMatrix.values[i] != a) {
				return false;
			}
		}

		return true;
	}

	public static boolean equals(final double a, final HyperArray aMatrix) {
		return equals(aMatrix, a);
	}

	/**
	 * These overloads take HyperArray or double, so they do not override Object.equals and
	 * collections still use identity.
	 */
	public boolean equals(final HyperArray aMatrix) {
		return equals(this, aMatrix);
	}

	public boolean equals(final double a) {
		return equals(this, a);
	}

	/**
	 * Scalar forms work cell by cell on the flat array and reuse the source's dimension array; no
	 * broadcasting is involved.
	 */
	public static HyperArray add(final HyperArray aMatrix, final double a) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix2.values.length; ++i) {
			aMatrix2.values[i] = aMatrix.values[i] + a;
		}

		return aMatrix2;
	}

	public static HyperArray add(final double a, final HyperArray aMatrix) {
		return add(aMatrix, a);
	}

	public static HyperArray sub(final HyperArray aMatrix, final double a) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix2.values.length; ++i) {
			aMatrix2.values[i] = aMatrix.values[i] - a;
		}

		return aMatrix2;
	}

	/**
	 * Operand order matters here, so this form computes a minus each cell instead of delegating to
	 * sub(aMatrix, a).
	 */
	public static HyperArray sub(final double a, final HyperArray aMatrix) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix2.values.length; ++i) {
			aMatrix2.values[i] = a - aMatrix.values[i];
		}

		return aMatrix2;
	}

	public static HyperArray mul(final HyperArray aMatrix, final double a) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix2.values.length; ++i) {
			aMatrix2.values[i] = aMatrix.values[i] * a;
		}

		return aMatrix2;
	}

	public static HyperArray mul(final double a, final HyperArray aMatrix) {
		return mul(aMatrix, a);
	}

	public static HyperArray div(final HyperArray aMatrix, final double a) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix2.values.length; ++i) {
			aMatrix2.values[i] = aMatrix.values[i] / a;
		}

		return aMatrix2;
	}

	/**
	 * Computes a divided by each cell, so a zero cell gives an infinity or NaN.
	 */
	public static HyperArray div(final double a, final HyperArray aMatrix) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix2.values.length; ++i) {
			aMatrix2.values[i] = a / aMatrix.values[i];
		}

		return aMatrix2;
	}

	/**
	 * Computed as 0.0 minus each cell, so a cell holding 0.0 yields 0.0 rather than -0.0.
	 */
	public HyperArray uminus() {
		return sub(0.0, this);
	}

	/**
	 * Takes the other array's dimension list and a copy of its values, so this can change shape;
	 * arrays obtained earlier from getArray are no longer the live storage. Returns this for
	 * chaining.
	 */
	public HyperArray assign(final HyperArray aMatrix) {
		this.dims = aMatrix.dims;
		this.values = new double[aMatrix.values.length];
		System.arraycopy(aMatrix.values, 0, this.values, 0, this.values.length);
		return this;
	}

	/**
	 * Prints one line per cell as flat index, colon and value, with no dimension labels.
	 */
	public void dump(final PrintWriter printWriter) {
		for (int i = 0; i < this.values.length; ++i) {
			printWriter.println(new StringBuffer().append(i).append(": ").append(this.values[i]).toString());
		}

	}

	/**
	 * Throws for any cell count other than one, including an empty array; a rank-zero array or one
	 * whose dimensions all have one item qualifies.
	 */
	public double doubleValue() {
		if (this.values.length != 1) {
			throw new RuntimeException("Hyper matrix having more than 1 element cannot be converted to a scalar");
		}

		return this.values[0];
	}

	public double sum() {
		double d = 0.0;
		for (int i = 0; i < this.values.length; ++i) {
			d += this.values[i];
		}

		return d;
	}

	/**
	 * Mean over all cells; 0.0 when there are none rather than NaN.
	 */
	public double avg() {
		return (this.values.length > 0) ? (this.sum() / this.values.length) : 0.0;
	}

	/**
	 * Product of all cells; 1.0 for an empty array.
	 */
	public double prod() {
		double d = 1.0;
		for (int i = 0; i < this.values.length; ++i) {
			d *= this.values[i];
		}

		return d;
	}

	/**
	 * Sample standard deviation, dividing by count minus one; 0.0 for fewer than two cells. For
	 * cells 1 and 3 the mean is 2, the squared deviations sum to 2, and the result is sqrt(2/1),
	 * about 1.414.
	 */
	public double stddev() {
		if (this.values.length < 2) {
			return 0.0;
		}

		double d = 0.0;
		final double a = this.avg();
		for (int i = 0; i < this.values.length; ++i) {
			final double n = this.values[i] - a;
			d += n * n;
		}

		return Math.sqrt(d / (this.values.length - 1));
	}

	/**
	 * Starts at positive infinity, which is also the result for an empty array; NaN cells never
	 * pass the comparison.
	 */
	public double min() {
		double d = Double.POSITIVE_INFINITY;
		for (int i = 0; i < this.values.length; ++i) {
			if (this.values[i] < d) {
				d = this.values[i];
			}
		}

		return d;
	}

	/**
	 * Starts at negative infinity, which an empty array returns.
	 */
	public double max() {
		double d = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < this.values.length; ++i) {
			if (this.values[i] > d) {
				d = this.values[i];
			}
		}

		return d;
	}

	/**
	 * Builds a zeroed array over every dimension except the one at skippedIndexRank, in the same
	 * order. Skipping rank 1 of A,B,C gives A,C; skipping the last rank simply stops the copy
	 * before it.
	 */
	private HyperArray createEmptySub(final int skippedIndexRank) {
		final EnumIndex[] enumIndexs = new EnumIndex[this.dims.length - 1];
		int i = 0;
		int j = 0;
		while (j < enumIndexs.length) {
			if (i == skippedIndexRank) {
				++i;
			}

			enumIndexs[j] = this.dims[i];
			++j;
			++i;
		}

		return new HyperArray(enumIndexs);
	}

	/**
	 * Sums out one dimension on the flat layout. With outerCount the product of sizes before it, d1 its
	 * size and n the product after it, source cell (outer, k, inner) sits at outer*d1*n + k*n +
	 * inner; n4 runs as outer*n, which is also the result offset. Sizes 2,3,4 summed over the
	 * middle give outerCount 2, d1 3, n 4, and result cell [1][0] adds source cells 12, 16 and 20.
	 */
	public HyperArray sum(final EnumIndex enumIndex) {
		// findDim throws if enumIndex is not one of the dimensions.
		final int findDim = this.findDim(enumIndex);
		final int d1 = this.dims[findDim].items();
		int outerCount = 1;
		int n = 1;
		// Sizes before the summed dimension multiply into outerCount and sizes after it into n;
		// the continue skips the summed dimension itself.
		for (int i = 0; i < this.dims.length; ++i) {
			if (i < findDim) {
				outerCount *= this.dims[i].items();
			}
			else {
				if (i <= findDim) {
					continue;
				}

				n *= this.dims[i].items();
			}
		}

		// The result has the summed dimension removed and starts at zero; n3 equals its cell
		// count.
		final HyperArray aMatrix = this.createEmptySub(findDim);
		final double[] subValues = aMatrix.values;
		final int n2 = d1 * n;
		final int n3 = outerCount * n;

		for (int n4 = 0; n4 < n3; n4 += n) {
			for (int n5 = 0; n5 < n; ++n5) {
				double n6 = 0.0;
				// n7 steps by n through the d1 slices of the summed dimension.
				for (int n7 = 0; n7 < n2; n7 += n) {
					n6 += this.values[n4 * d1 + n5 + n7];
				}

				subValues[n4 + n5] = n6;
			}
		}

		return aMatrix;
	}

	/**
	 * Sums one dimension at a time, each step building a new array. An empty list returns this
	 * same object, not a copy, and an index that is absent or listed twice makes findDim throw
	 * once that dimension is gone.
	 */
	public HyperArray sum(final EnumIndex[] indexes) {
		HyperArray aMatrix = this;
		for (int i = 0; i < indexes.length; ++i) {
			aMatrix = aMatrix.sum(indexes[i]);
		}

		return aMatrix;
	}

	public HyperArray sum(final EnumIndex enumIndex, final EnumIndex enumIndex2) {
		return this.sum(new EnumIndex[] { enumIndex, enumIndex2 });
	}

	public HyperArray sum(final EnumIndex enumIndex, final EnumIndex enumIndex2, final EnumIndex enumIndex3) {
		return this.sum(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3 });
	}

	public HyperArray sum(final EnumIndex enumIndex, final EnumIndex enumIndex2, final EnumIndex enumIndex3, final EnumIndex enumIndex4) {
		return this.sum(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3, enumIndex4 });
	}

	public HyperArray sum(final EnumIndex enumIndex, final EnumIndex enumIndex2, final EnumIndex enumIndex3, final EnumIndex enumIndex4, final EnumIndex enumIndex5) {
		return this.sum(new EnumIndex[] { enumIndex, enumIndex2, enumIndex3, enumIndex4, enumIndex5 });
	}

	/**
	 * Clamps each cell against a into a new array over the same dimension array; max below does
	 * the same from the other side.
	 */
	public static HyperArray min(final HyperArray aMatrix, final double a) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix.values.length; ++i) {
			aMatrix2.values[i] = Math.min(aMatrix.values[i], a);
		}

		return aMatrix2;
	}

	public static HyperArray max(final HyperArray aMatrix, final double a) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix.values.length; ++i) {
			aMatrix2.values[i] = Math.max(aMatrix.values[i], a);
		}

		return aMatrix2;
	}

	/**
	 * Raises each cell to b here, and a to each cell in the reversed form below.
	 */
	public static HyperArray pow(final HyperArray aMatrix, final double b) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix.values.length; ++i) {
			aMatrix2.values[i] = Math.pow(aMatrix.values[i], b);
		}

		return aMatrix2;
	}

	public static HyperArray pow(final double a, final HyperArray aMatrix) {
		final HyperArray aMatrix2 = new HyperArray(aMatrix.dims);
		for (int i = 0; i < aMatrix.values.length; ++i) {
			aMatrix2.values[i] = Math.pow(a, aMatrix.values[i]);
		}

		return aMatrix2;
	}

	/**
	 * Returns the last position holding enumIndex, compared by reference, and throws when it is
	 * absent.
	 */
	private int findDim(final EnumIndex enumIndex) {
		int n = -1;
		for (int i = 0; i < this.dims.length; ++i) {
			if (this.dims[i] == enumIndex) {
				n = i;
			}
		}

		if (n < 0) {
			throw new RuntimeException("No such index in sum operation over a hyper matrix");
		}

		return n;
	}

	/**
	 * Each get returns a new array holding copies, not a view: writing into it leaves this
	 * unchanged. Items must pin distinct dimensions, as getSubArray requires.
	 */
	public HyperArray get(final EnumItem[] enumItems) {
		return getSubArray(this, enumItems);
	}

	public HyperArray get(final EnumItem enumItem) {
		return getSubArray(this, new EnumItem[] { enumItem });
	}

	public HyperArray get(final EnumItem enumItem, final EnumItem enumItem2) {
		return getSubArray(this, new EnumItem[] { enumItem, enumItem2 });
	}

	public HyperArray get(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3) {
		return getSubArray(this, new EnumItem[] { enumItem, enumItem2, enumItem3 });
	}

	public HyperArray get(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final EnumItem enumItem4) {
		return getSubArray(this, new EnumItem[] { enumItem, enumItem2, enumItem3, enumItem4 });
	}

	/**
	 * Fills every cell with n, keeping the current storage array.
	 */
	public void set(final double n) {
		for (int i = 0; i < this.values.length; ++i) {
			this.values[i] = n;
		}

	}

	/**
	 * Fixed-arity forms wrap their items and go through the array form of set.
	 */
	public void set(final EnumItem enumItem, final double n) {
		this.set(new EnumItem[] { enumItem }, n);
	}

	public void set(final EnumItem enumItem, final EnumItem enumItem2, final double n) {
		this.set(new EnumItem[] { enumItem, enumItem2 }, n);
	}

	public void set(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final double n) {
		this.set(new EnumItem[] { enumItem, enumItem2, enumItem3 }, n);
	}

	public void set(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final EnumItem enumItem4, final double n) {
		this.set(new EnumItem[] { enumItem, enumItem2, enumItem3, enumItem4 }, n);
	}

	/**
	 * Read-modify-write of one cell: get(...).doubleValue() throws unless the items leave exactly
	 * one cell, and set then writes the new value back to the same selection. The subEquals,
	 * divEquals and mulEquals families follow the same pattern.
	 */
	public void addEquals(final EnumItem enumItem, final double value) {
		this.set(enumItem, this.get(enumItem).doubleValue() + value);
	}

	public void addEquals(final EnumItem enumItem, final EnumItem enumItem2, final double value) {
		this.set(enumItem, enumItem2, this.get(enumItem, enumItem2).doubleValue() + value);
	}

	public void addEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final double value) {
		this.set(enumItem, enumItem2, enumItem3, this.get(enumItem, enumItem2, enumItem3).doubleValue() + value);
	}

	public void addEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final EnumItem enumItem4, final double value) {
		this.set(enumItem, enumItem2, enumItem3, enumItem4, this.get(enumItem, enumItem2, enumItem3, enumItem4).doubleValue() + value);
	}

	public void subEquals(final EnumItem enumItem, final double value) {
		this.set(enumItem, this.get(enumItem).doubleValue() - value);
	}

	public void subEquals(final EnumItem enumItem, final EnumItem enumItem2, final double value) {
		this.set(enumItem, enumItem2, this.get(enumItem, enumItem2).doubleValue() - value);
	}

	public void subEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final double value) {
		this.set(enumItem, enumItem2, enumItem3, this.get(enumItem, enumItem2, enumItem3).doubleValue() - value);
	}

	public void subEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final EnumItem enumItem4, final double value) {
		this.set(enumItem, enumItem2, enumItem3, enumItem4, this.get(enumItem, enumItem2, enumItem3, enumItem4).doubleValue() - value);
	}

	public void divEquals(final EnumItem enumItem, final double value) {
		this.set(enumItem, this.get(enumItem).doubleValue() / value);
	}

	public void divEquals(final EnumItem enumItem, final EnumItem enumItem2, final double value) {
		this.set(enumItem, enumItem2, this.get(enumItem, enumItem2).doubleValue() / value);
	}

	public void divEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final double value) {
		this.set(enumItem, enumItem2, enumItem3, this.get(enumItem, enumItem2, enumItem3).doubleValue() / value);
	}

	public void divEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final EnumItem enumItem4, final double value) {
		this.set(enumItem, enumItem2, enumItem3, enumItem4, this.get(enumItem, enumItem2, enumItem3, enumItem4).doubleValue() / value);
	}

	public void mulEquals(final EnumItem enumItem, final double value) {
		this.set(enumItem, this.get(enumItem).doubleValue() * value);
	}

	public void mulEquals(final EnumItem enumItem, final EnumItem enumItem2, final double value) {
		this.set(enumItem, enumItem2, this.get(enumItem, enumItem2).doubleValue() * value);
	}

	public void mulEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final double value) {
		this.set(enumItem, enumItem2, enumItem3, this.get(enumItem, enumItem2, enumItem3).doubleValue() * value);
	}

	public void mulEquals(final EnumItem enumItem, final EnumItem enumItem2, final EnumItem enumItem3, final EnumItem enumItem4, final double value) {
		this.set(enumItem, enumItem2, enumItem3, enumItem4, this.get(enumItem, enumItem2, enumItem3, enumItem4).doubleValue() * value);
	}

	/**
	 * Lists each cell as its items and value, one line per cell. Items start at each dimension's
	 * first() and advance like an odometer through next(), the last dimension fastest, which
	 * matches the flat row-major order of values. For two dimensions of two items each, the lines
	 * run first-first, first-second, second-first, second-second.
	 */
	public String getInspect() {
		final EnumItem[] enumItems = new EnumItem[this.dims.length];
		for (int i = 0; i < enumItems.length; ++i) {
			enumItems[i] = this.dims[i].first();
		}

		int i2 = 0;
		String str = "";
		while (i2 < this.values.length) {
			str = str + "[";
			int j = 0;
			while (j < enumItems.length) {
				str += enumItems[j].toString();
				if (j < enumItems.length - 1) {
					str += ",";
				}

				++j;
			}

			int k = enumItems.length - 1;
			while (k >= 0) {
				// When a dimension has no next item it wraps to first() and the carry moves left;
				// after the last cell every dimension has wrapped.
				if (enumItems[k].next() != null) {
					enumItems[k] = enumItems[k].next();
					break;
				}

				enumItems[k] = this.dims[k].first();
				--k;
			}

			str = str + "] = " + this.values[i2] + "\n";
			++i2;
		}

		return str;
	}

	/**
	 * Renders nested braces starting at the first dimension and offset 0; a rank-zero array prints
	 * just its value.
	 */
	@Override
	public String toString() {
		return this.printSubArray(0, 0);
	}

	/**
	 * n is the dimension being printed and n2 the flat offset of the current slice; stride is the
	 * flat step of dimension n. Sizes 2,3 print as {{v0,v1,v2},{v3,v4,v5}}; rank 0 prints the single
	 * value.
	 */
	private String printSubArray(final int n, final int n2) {
		if (n == this.dims.length) {
			return Double.toString(this.values[n2]);
		}

		// stride is recomputed on every call from the sizes after dimension n.
		int stride = 1;
		for (int i = n + 1; i < this.dims.length; ++i) {
			stride *= this.dims[i].items();
		}

		String str = "{";
		final int items = this.dims[n].items();
		for (int j = 0; j < items; ++j) {
			str += this.printSubArray(n + 1, n2 + j * stride);
			if (j < items - 1) {
				str += ',';
			}
		}

		str += '}';
		return str;
	}

	/**
	 * Two-argument cell function that customFunc on a pair of arrays passes through doBinaryOp.
	 */
	public interface BinaryFunc {
		double f(double d, double d2);
	}

	/**
	 * Value source called once per cell by customFunc when building from dimensions alone.
	 */
	public interface NullaryFunc {
		double f();
	}

	/**
	 * Per-cell mapping used by customFunc on a single array.
	 */
	public interface UnaryFunc {
		double f(double d);
	}
}
