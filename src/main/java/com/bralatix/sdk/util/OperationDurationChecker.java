package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

/**
 * Model an operation duration and the corresponding {@link ConcernLevel}. There are several threshold levels defined:
 * {@link #thresholdMinor minor}, {@link #thresholdMajor major}, and {@link #thresholdExtreme extreme}.
 * An actual duration of an operation is mapped to the level of the greatest threshold that is less than or equal
 * to the duration, or to {@link ConcernLevel#NONE} if no threshold is reached.
 */
@Beta
public final class OperationDurationChecker implements Function<Duration, ConcernLevel> {
    
    /**
     * The default thresholds for when the measured operations should be regarded as {@link ConcernLevel#EXTREME} ({@code 30 seconds}),
     * {@link ConcernLevel#MAJOR} ({@code 10 seconds}) and {@link ConcernLevel#MINOR} ({@code 3 seconds}).
     */
    public static final OperationDurationChecker DEFAULT = new OperationDurationChecker(Duration.ofSeconds(30), Duration.ofSeconds(10), Duration.ofSeconds(3));
    
    /**
     * Get a {@link OperationDurationChecker} by supplied {@link GetProperty properties}, with the thresholds of
     * {@link #DEFAULT} as defaults and a minimum threshold of one second, see
     * {@link #getInstance(GetProperty, Duration, Duration, Duration, Duration)}.
     * 
     * <p>Properties:</p>
     * 
     * <ul>
     * <li>{@code minor}: the minimum duration handled as {@link ConcernLevel#MINOR}</li>
     * <li>{@code major}: the minimum duration handled as {@link ConcernLevel#MAJOR}</li>
     * <li>{@code extreme}: the minimum duration handled as {@link ConcernLevel#EXTREME}</li>
     * </ul>
     * 
     * @param props The {@link GetProperty} object to check for the property parameters.
     * @return The {@link OperationDurationChecker} instance.
     */
    public static final OperationDurationChecker getInstance(GetProperty props) {
        return getInstance(props, DEFAULT.thresholdExtreme, DEFAULT.thresholdMajor, DEFAULT.thresholdMinor, Duration.ofSeconds(1));
    }
    
    /**
     * Get a {@link OperationDurationChecker} by supplied {@link GetProperty properties}. The minor threshold is raised to
     * at least {@code durationEpsilon}; a major or extreme threshold not above the next lower threshold is raised to
     * that threshold plus {@code durationEpsilon}.
     * 
     * @param props The {@link GetProperty} object to check for the property parameters.
     * @param thresholdExtremeDefault The default minimum {@link Duration} for {@link ConcernLevel#EXTREME}
     * @param thresholdMajorDefault The default minimum {@link Duration} for {@link ConcernLevel#MAJOR}
     * @param thresholdMinorDefault The default minimum {@link Duration} for {@link ConcernLevel#MINOR}
     * @param durationEpsilon The minimum threshold {@link Duration}, not {@code null}.
     * @return The {@link OperationDurationChecker} instance.
     */
    public static final OperationDurationChecker getInstance(GetProperty props, Duration thresholdExtremeDefault, Duration thresholdMajorDefault, Duration thresholdMinorDefault, Duration durationEpsilon) {
        // The property keys are the lower-case level names "extreme", "major" and "minor".
        Duration thresholdExtreme = SimpleProperties.loadDuration(props, ConcernLevel.EXTREME.name().toLowerCase(), thresholdExtremeDefault);
        Duration thresholdMajor = SimpleProperties.loadDuration(props, ConcernLevel.MAJOR.name().toLowerCase(), thresholdMajorDefault);
        Duration thresholdMinor = SimpleProperties.loadDuration(props, ConcernLevel.MINOR.name().toLowerCase(), thresholdMinorDefault);
        // The minor threshold is raised first because the major and extreme adjustments build on
        // it.
        if (thresholdMinor.compareTo(durationEpsilon)<0) {
            thresholdMinor = durationEpsilon;
        }
        // A major threshold at or below minor is pushed just above it, e.g. minor 3s, major 2s,
        // epsilon 1s gives major 4s.
        if (thresholdMajor.compareTo(thresholdMinor)<=0) {
            thresholdMajor = thresholdMinor.plus(durationEpsilon);
        }
        // With the properties corrected this way, the result always meets the strict order checked
        // in getInstance(Duration...), so nothing is thrown here.
        if (thresholdExtreme.compareTo(thresholdMajor)<=0) {
            thresholdExtreme = thresholdMajor.plus(durationEpsilon);
        }
        return getInstanceOrDefault(thresholdExtreme, thresholdMajor, thresholdMinor);
    }
    
    /**
     * Get a {@link OperationDurationChecker} by supplied {@link Duration}s. The {@link Duration}s are
     * checked as follows:
     * 
     * <ul>
     * <li>None of the thresholds may be {@code null}.</li>
     * <li>None of the thresholds may be {@link Duration#isNegative() negative}.</li>
     * <li>The thresholds must be in ascending order:<br>
     *   {@code thresholdExtreme > thresholdMajor > thresholdMinor}</li>
     * </ul>
     * 
     * @param thresholdExtreme The minimum {@link Duration} for {@link ConcernLevel#EXTREME}
     * @param thresholdMajor The minimum {@link Duration} for {@link ConcernLevel#MAJOR}
     * @param thresholdMinor The minimum {@link Duration} for {@link ConcernLevel#MINOR}
     * @return The {@link OperationDurationChecker} instance.
     */
    public static final OperationDurationChecker getInstance(Duration thresholdExtreme, Duration thresholdMajor, Duration thresholdMinor) {
        // All null and negative checks run before the order checks, so compareTo is never called
        // on a null value.
        checkThresholdDurationX(thresholdExtreme, ConcernLevel.EXTREME);
        checkThresholdDurationX(thresholdMajor, ConcernLevel.MAJOR);
        checkThresholdDurationX(thresholdMinor, ConcernLevel.MINOR);
        // Equal thresholds are rejected: each level needs a strictly larger threshold than the
        // level below it.
        checkThresholdDurationOrderX(thresholdExtreme, ConcernLevel.EXTREME, thresholdMajor, ConcernLevel.MAJOR);
        checkThresholdDurationOrderX(thresholdMajor, ConcernLevel.MAJOR, thresholdMinor, ConcernLevel.MINOR);
        return getInstanceOrDefault(thresholdExtreme, thresholdMajor, thresholdMinor);
    }
    
    /**
     * Check whether or not the supplied {@link Duration threshold} is in valid range, meaning that it is not
     * {@code null} and not negative.
     * 
     * @param thresholdDuration The supplied threshold. Might be {@code null}.
     * @param level The associated {@link ConcernLevel}. Must not be {@code null}.
     * @throws NullPointerException If the supplied {@link Duration} {@code thresholdDuration} was {@code null}.
     * @throws IllegalArgumentException If the supplied {@link Duration} {@code thresholdDuration} was negative.
     */
    private static final void checkThresholdDurationX(Duration thresholdDuration, ConcernLevel level) {
        Objects.requireNonNull(thresholdDuration, () -> level+" concern threshold duration.");
        if (thresholdDuration.isNegative()) {
            throw new IllegalArgumentException(level+" concern threshold duration " + DurationFormats.getFormattedDuration(thresholdDuration) + " is negative.");
        }
    }

    /**
     * Check that the higher threshold is larger than the lower threshold.
     * 
     * @param thresholdHigher The higher threshold. Must not be {@code null}.
     * @param levelHigher The associated {@link ConcernLevel}. Must not be {@code null}.
     * @param thresholdLower The lower threshold. Must not be {@code null}.
     * @param levelLower The associated {@link ConcernLevel}. Must not be {@code null}.
     * @throws IllegalArgumentException If the supplied {@link Duration} {@code thresholdLower} was not less than {@code thresholdHigher}.
     */
    private static final void checkThresholdDurationOrderX(Duration thresholdHigher, ConcernLevel levelHigher, Duration thresholdLower, ConcernLevel levelLower) {
        if (thresholdHigher.compareTo(thresholdLower)<=0) {
            throw new IllegalArgumentException(levelHigher+" concern threshold duration " + DurationFormats.getFormattedDuration(thresholdHigher) + " is not at least as large as "+levelLower+" concern threshold duration " + DurationFormats.getFormattedDuration(thresholdLower)+".");
        }
    }
    
    /**
     * Create a new instance unless the supplied thresholds equal those of {@link #DEFAULT}, in which case
     * {@link #DEFAULT} is returned.
     * 
     * @param thresholdExtreme The minimum {@link Duration} for {@link ConcernLevel#EXTREME}.
     * @param thresholdMajor The minimum {@link Duration} for {@link ConcernLevel#MAJOR}.
     * @param thresholdMinor The minimum {@link Duration} for {@link ConcernLevel#MINOR}.
     * @return The non-{@code null} instance
     */
    private static final OperationDurationChecker getInstanceOrDefault(Duration thresholdExtreme, Duration thresholdMajor, Duration thresholdMinor) {
        // Settings that equal the default thresholds give back the shared DEFAULT instance.
        if (DEFAULT.thresholdExtreme.equals(thresholdExtreme) && DEFAULT.thresholdMajor.equals(thresholdMajor) && DEFAULT.thresholdMinor.equals(thresholdMinor)) {
            return DEFAULT;
        }
        return new OperationDurationChecker(thresholdExtreme, thresholdMajor, thresholdMinor);
    }
    
    /** The minimum duration which counts as {@link ConcernLevel#MINOR}. This is never {@code null}. */
    private final Duration thresholdMinor;
    
    /** The minimum duration which counts as {@link ConcernLevel#MAJOR}. This is never {@code null}. */
    private final Duration thresholdMajor;
    
    /** The minimum duration which counts as {@link ConcernLevel#EXTREME}. This is never {@code null}. */
    private final Duration thresholdExtreme;
    
    /**
     * Private constructor for the supplied thresholds.
     * 
     * @param thresholdExtreme The minimum extreme threshold {@link Duration}. Must not be {@code null}.
     * @param thresholdMajor The minimum major threshold {@link Duration}. Must not be {@code null}.
     * @param thresholdMinor The minimum minor threshold {@link Duration}. Must not be {@code null}.
     */
    private OperationDurationChecker(Duration thresholdExtreme, Duration thresholdMajor, Duration thresholdMinor) {
        this.thresholdExtreme = thresholdExtreme;
        this.thresholdMajor = thresholdMajor;
        this.thresholdMinor = thresholdMinor;
    }
    
    @Override
    public final boolean equals(Object other) {
        // A null argument fails the instanceof test and returns false.
        if (other instanceof OperationDurationChecker otherChecker) {
            if (!this.thresholdExtreme.equals(otherChecker.thresholdExtreme)) {
                return false;
            }
            if (!this.thresholdMajor.equals(otherChecker.thresholdMajor)) {
                return false;
            }
            if (!this.thresholdMinor.equals(otherChecker.thresholdMinor)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.thresholdExtreme, this.thresholdMajor, this.thresholdMinor);
    }

    @Override
    public final String toString() {
        return StringUtil.join(Arrays.asList(
                "Extreme: "+DurationFormats.getFormattedDuration(this.thresholdExtreme),
                "Major: "+DurationFormats.getFormattedDuration(this.thresholdMajor),
                "Minor: "+DurationFormats.getFormattedDuration(this.thresholdMinor)
        ), "; ");
    }

    @Override
    public final ConcernLevel apply(Duration actual) {
        Objects.requireNonNull(actual, "actual Duration");
        // Thresholds are inclusive and checked from the highest down, e.g. with the defaults 10s
        // gives MAJOR and 2.9s gives NONE.
        if (this.thresholdExtreme.compareTo(actual)<=0) {
            return ConcernLevel.EXTREME;
        }
        if (this.thresholdMajor.compareTo(actual)<=0) {
            return ConcernLevel.MAJOR;
        }
        if (this.thresholdMinor.compareTo(actual)<=0) {
            return ConcernLevel.MINOR;
        }
        return ConcernLevel.NONE;
    }
    
    
}
