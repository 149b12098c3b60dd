/*
 * Estimates the offset between a remote clock and the local HPTime by timing round trips over an
 * IChannel whose SendMessage returns the server's tick count. Iniatialize must supply the channel
 * before GetServerTime is called. GetServerTime makes one round trip and takes half of it as the
 * one-way latency. It stores the resulting offset through setBaseTime on the HPTime passed in and
 * returns that same object.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Common.Stats.HPTime;

import java.util.Arrays;

public final class TimeSynchronizer implements ITimeSynchronizer
{

    private IChannel _channel;
    /**
     * Number of round trips in the repeated path; it also sizes the latency array and sets the
     * median index.
     */
    private int _numOfServerTimeRequest = 5;

    private HPTime GetTime(HPTime currentLocalTime, boolean applyRepeatedAlgo)
            throws Exception {

        double localTicksBeforeSent = 0;
        double serverTicks = 0;
        double localTicksAfterReceive = 0;
        int median = 0;

        double[] serverLatencies = new double[_numOfServerTimeRequest];

        // For 5 requests, ceil(5/2) is 3 and the decrement gives index 2, the middle of the sorted
        // array.
        median = (int) Math.ceil((double) _numOfServerTimeRequest / 2);
        median--;

        if (applyRepeatedAlgo) {
            for (int i = 0; i < _numOfServerTimeRequest; i++) {
                localTicksBeforeSent = currentLocalTime.getCurrentTime().getBaseTime();
                serverTicks = _channel.SendMessage(); //send token to remote server
                localTicksAfterReceive = currentLocalTime.getCurrentTime().getBaseTime();

                serverLatencies[i] = CalculateLatency(localTicksBeforeSent, localTicksAfterReceive);
            }

            Arrays.sort(serverLatencies);

            double latency = CalculateLatencyAverage(serverLatencies, median);

            // Local time is read again after sorting, and serverTicks holds the reply from the
            // last round trip.
            localTicksAfterReceive = currentLocalTime.getCurrentTime().getBaseTime();
            currentLocalTime.setBaseTime(CalculateDelta(localTicksAfterReceive, serverTicks, latency));

            return currentLocalTime;
        } else {
            localTicksBeforeSent = currentLocalTime.getCurrentTime().getBaseTime();
            serverTicks = _channel.SendMessage(); //send token to remote server
            localTicksAfterReceive = currentLocalTime.getCurrentTime().getBaseTime();

            double latency = CalculateLatency(localTicksBeforeSent, localTicksAfterReceive);

            currentLocalTime.setBaseTime(CalculateDelta(localTicksAfterReceive, serverTicks, latency));

            return currentLocalTime;
        }
    }

    private double CalculateLatency(double localTicksBeforeSent, double localTicksAfterReceive) {
        double latency = 0;

        latency = (localTicksAfterReceive - localTicksBeforeSent) / 2;

        return latency;
    }

    /**
     * Example: sent at 1000, server reply 5000, received at 1020. The latency is 10 and the delta
     * is 5000 - 1020 + 10 = 3990.
     */
    private double CalculateDelta(double localTicksAfterReceive, double serverTicks, double latency) {
        double delta = 0;

        delta = (serverTicks - localTicksAfterReceive) + latency;

        return delta;
    }

    /**
     * Averages the latencies that lie less than one sample standard deviation below the median;
     * values above the median are always included. Example: 2, 10, 11, 12, 13 have mean 9.6 and a
     * deviation of about 4.39. The value 2 is 9 below the median 11, so it is dropped and the
     * average is 46 / 4 = 11.5.
     */
    private double CalculateLatencyAverage(double[] serverLatencies, int median) {
        double standardDeviation = 0, sumOfLatencies = 0, mean = 0, tempSum = 0;
        int count = 0;
        double medianValue = serverLatencies[median];

        for (int i = 0; i < serverLatencies.length; i++) {
            sumOfLatencies += serverLatencies[i];
        }

        mean = sumOfLatencies / serverLatencies.length;
        sumOfLatencies = 0;

        for (int i = 0; i < serverLatencies.length; i++) {
            tempSum += Math.pow(mean - serverLatencies[i], 2);
        }

        standardDeviation = Math.sqrt(tempSum / (serverLatencies.length - 1));

        for (int i = 0; i < serverLatencies.length; i++) {
            if (medianValue - serverLatencies[i] < standardDeviation) {
                sumOfLatencies += serverLatencies[i];
                count++;
            }
        }

        return sumOfLatencies / count;
    }

    @Override
    public void Iniatialize(IChannel channel) {
        _channel = channel;
    }

    @Override
    public HPTime GetServerTime(HPTime currentLocalTime)
            throws Exception {
        return GetTime(currentLocalTime, false);
    }
}
