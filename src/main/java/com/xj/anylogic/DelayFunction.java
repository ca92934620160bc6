/*
 * Keeps a time-ordered history of value vectors and answers what they were a given delay ago.
 * storeSample records a copy at the current engine time. getSample looks up the latest sample at
 * or before now minus the shift and interpolates linearly toward the next sample. The largest
 * shift ever requested limits how much history trimLeft keeps.
 */
package com.xj.anylogic;

    class DelayFunction
    {
        public void storeSample(double[] values)
        {
            // First see if there are any samples with the same or later time
            // that we will drop
            double now = Engine.getTime();
            // Sample times stay strictly increasing: a second store at the same engine time
            // replaces the earlier sample, and any sample stamped later than now is dropped too.
            while (samples.size() > 0 && ((Sample) samples.get(samples.size() - 1)).time >= now)
            {
                // Drop it
                samples.removeLast(1);
            }

            // Store the sample
            double[] values2 = new double[values.length];
            System.arraycopy(values, 0, values2, 0, values.length);
            // The values are copied, so the caller may reuse its array.
            samples.addLast(new Sample(now, values2));

            // Now that we've stored the sample, see if there are any samples
            // preceding max shift before now that we can discard
            trimLeft();
        }

        public boolean getSample(double[] result, double shift)
        {
            // The largest shift ever asked for decides how much history trimLeft keeps.
            maxShift = Math.max(maxShift, shift);

            double lookupT = Engine.getTime() - shift;
            int i1 = quickFindLatestSampleBeforeOrAt(lookupT);

            // A lookup time before the first sample fills result with the earliest values, or with
            // zeros when there are none, and returns false.
            if (i1 == -1)
            {
                // All the data is after t
                if (samples.size() == 0)
                {
                    // No data at all
                    for (int i = 0; i < result.length; i++)
                    {
                        result[i] = 0;
                    }
                }
                else
                {
                    // Some data, just take the earliest
                    System.arraycopy(((Sample) samples.get(0)).values, 0, result, 0, result.length);
                }

                return false;
            }

            Sample prev = (Sample) samples.get(i1);
            double t1 = prev.time;
            double[] v1 = prev.values;

            if (i1 + 1 < samples.size())
            {
                Sample next = (Sample) samples.get(i1 + 1);
                double t2 = next.time;
                double[] v2 = next.values;

                // Equal neighbouring times would make the divisor zero, so the earlier values are
                // copied instead.
                if (t1 == t2)
                {
                    System.arraycopy(v1, 0, result, 0, result.length);
                }
                else
                {
                    // r is the fraction of the way from t1 to t2. With t1 2, t2 4 and lookupT 3, r
                    // is 0.5 and each result is the midpoint of v1 and v2.
                    double r = (lookupT - t1) / (t2 - t1);
                    for (int i = 0; i < result.length; i++)
                    {
                        result[i] = (r * (v2[i] - v1[i]) + v1[i]);
                    }
                }

            }
            else
            {
                // We were past the end
                System.arraycopy(v1, 0, result, 0, result.length);
            }

            return true;
        }

        public void reset()
        {
            maxShift = 0;
            samples.clear();
        }

        private SmartArray samples = new SmartArray();
        private double maxShift = 0;

        private static class Sample
        {
            public Sample(double time, double[] values)
            {
                this.time = time;
                this.values = values;
            }

            public double time;
            public double[] values;
        }

        /**
         * Linear scan; returns -1 when even the first sample is later than t.
         */
        private int findLatestSampleBeforeOrAt(double t)
        {
            for (int i = 0; i < samples.size(); i++)
            {
                if (((Sample) samples.get(i)).time > t)
                {
                    return i - 1;
                }
            }

            return samples.size() - 1;
        }

        /**
         * Interpolation search that gives the same index as findLatestSampleBeforeOrAt for
         * time-sorted samples.
         */
        private int quickFindLatestSampleBeforeOrAt(double t)
        {
            if (samples.size() == 0) return -1;
            int i_low = 0;
            int i_hi = samples.size() - 1;
            Sample sample_low = (Sample) samples.get(i_low);
            Sample sample_hi = (Sample) samples.get(i_hi);
            if (t < sample_low.time)
            {
                return -1;
            }
            else if (t == sample_low.time)
            {
                return i_low;
            }
            else if (t >= sample_hi.time)
            {
                return i_hi;
            }
            // First search roughly at first
            int cnt = 0;
            int k0 = i_low;
            // kk0 estimates indices per unit of time, first from the whole span. dk is the index
            // step that estimate predicts from the current sample to t.
            double kk0 = (i_hi - i_low) / (sample_hi.time - sample_low.time);
            while (true)
            {
                Sample sample = (Sample) samples.get(k0);
                int dk;
                dk = (int) (kk0 * (t - sample.time));
                // The rough search stops on a zero step, after two small steps in a row, or when a
                // step reaches a bound.
                if (Math.abs(dk) < 10)
                {
                    cnt++;
                    if (cnt >= 2 || dk == 0) break;
                }
                else
                {
                    cnt = 0;
                }
                k0 += dk;
                if (k0 <= i_low)
                {
                    k0 = i_low;
                    break;
                }
                if (k0 >= i_hi)
                {
                    k0 = i_hi;
                    break;
                }
                Sample sample0 = (Sample) samples.get(k0);
                // Each probe narrows the bracket, and kk0 is re-estimated from the last jump.
                if (sample0.time <= t) i_low = k0;
                if (sample0.time >= t) i_hi = k0;
                double dt = sample0.time - sample.time;
                kk0 = Math.abs((dt != 0) ? dk / dt : 0);
            }

            // Now decrement slowly
            Sample sample = (Sample) samples.get(k0);
            // The estimate may overshoot, so the search backs off five at a time until the sample
            // is not after t, then walks forward to the last sample that is not after t.
            while (sample.time > t)
            {
                k0 = k0 - 5;
                if (k0 < 0)
                {
                    k0 = 0;
                    break;
                }
                sample = (Sample) samples.get(k0);
            }

            // Then increment to the last suitable
            while (k0 < samples.size())
            {
                sample = (Sample) samples.get(k0);
                if (sample.time > t)
                {
                    return k0 - 1;
                }
                k0++;
            }

            return samples.size() - 1;
        }

        private void trimLeft()
        {
            // Nothing is trimmed until a positive shift has been requested. Otherwise the index of
            // the latest sample at or before now minus maxShift goes to removeFirst, so that
            // sample stays as the left neighbour for the largest lookup.
            if (maxShift <= 0) return;
            int index = findLatestSampleBeforeOrAt(Engine.getTime() - maxShift);
            if (index > 0)
            {
                // Remove the old data
                samples.removeFirst(index);
            }
        }
    }
