/*
 * Describes a value over integer time. The value is either fixed, or interpolated from start at
 * startTime to end at endTime, optionally repeating. getCurrentValue chooses the value for a time
 * and interpolates by type (Float, Integer, GainPoint, GainColor, LocationExplicit). It then
 * applies the optional scale and translate and caches the last time and result. The cache lives in
 * transient fields, so it is not serialized and is left out of equals and hashCode.
 */
package com.elnezo.gain.infra;

import com.elnezo.gain.shared.entities.visual.LocationExplicit;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Span<T extends Serializable> implements Serializable {
	private final static Logger logger = LoggerFactory.getLogger(Span.class.getSimpleName());

	/**
	 * Integer rather than int, so that null means no query has been made yet; after
	 * deserialization the cache is empty again.
	 */
	private transient Integer lastQueryTime = null;
	private transient T lastQueryVal = null;

	private final T scale;
	private final T translate;
	private final boolean fixed;
	private final boolean cyclic;
	private final int endTime;
	private final int startTime;
	private final T start;
	private final T end;


	private static final long serialVersionUID = 6287316677223944188L;

	public T getTranslate() {
		return translate;
	}

	/**
	 * Mixes every configured field with the prime 31, using 1231 and 1237 for booleans, the same
	 * values Boolean.hashCode uses.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (cyclic ? 1231 : 1237);
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + endTime;
		result = prime * result + (fixed ? 1231 : 1237);
		result = prime * result + ((scale == null) ? 0 : scale.hashCode());
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result + startTime;
		result = prime * result
				+ ((translate == null) ? 0 : translate.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Span other = (Span) obj;
		if (cyclic != other.cyclic)
			return false;
		if (end == null) {
			if (other.end != null)
				return false;
		} else if (!end.equals(other.end))
			return false;
		if (endTime != other.endTime)
			return false;
		if (fixed != other.fixed)
			return false;
		if (scale == null) {
			if (other.scale != null)
				return false;
		} else if (!scale.equals(other.scale))
			return false;
		if (start == null) {
			if (other.start != null)
				return false;
		} else if (!start.equals(other.start))
			return false;
		if (startTime != other.startTime)
			return false;
		if (translate == null) {
			if (other.translate != null)
				return false;
		} else if (!translate.equals(other.translate))
			return false;
		return true;
	}

	public boolean isFixed() {
		return fixed;
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public int getEndTime() {
		return endTime;
	}

	public int getStartTime() {
		return startTime;
	}

	public T getStart() {
		return start;
	}

	public T getEnd() {
		return end;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public T getScale() {
		return scale;
	}
	/**
	 * Fixed span: getCurrentValue returns this value at any time, with both times set to zero and
	 * end set to null.
	 */
	public Span(T _fixed) {
		this.start = _fixed;
		this.fixed = true;
		this.end = null;
		this.startTime = 0;
		this.endTime = 0;
		this.cyclic = false;
		this.translate=null;
		this.scale=null;
	}

	/**
	 * Animated span: end is cast to start's type during interpolation, so both must be the same
	 * supported type.
	 */
	public Span(T _start,T _end,int _startTime,int _endTime,boolean _cyclic) {
		this.start = _start;
		this.end = _end;
		this.startTime = _startTime;
		this.endTime = _endTime;
		this.cyclic = _cyclic;
		this.fixed = false;
		this.translate=null;
		this.scale=null;
	}


	private Float interpolateFloat(float pct, float _start, float _end) {
		Float span = _end-_start;
		span = span * pct;
		span = span + _start;
		return span;
	}

	private Double interpolateDouble(float pct, double _start, double _end) {
		Double span = _end-_start;
		span = span * pct;
		span = span + _start;
		return span;
	}

	/**
	 * The integer span is truncated after scaling: start 10, end 20 and pct 0.55 give (int) 5.5 =
	 * 5, so the result is 15.
	 */
	private Integer interpolateInteger(float pct, int _start, int _end) {
		int span = _end-_start;
		span = (int)((float)span * pct);
		span = span+_start;
		return span;
	}


	/**
	 * Multiplies Float and Integer values by scale and GainPoint values component by component;
	 * when a scale is set, any other type throws.
	 */
	@SuppressWarnings("unchecked")
	private T scale(T value) {

		if (scale == null) {
			return value;
		}

		if (value instanceof Float) {
			return (T) (Object) (((Float)value) * (Float)(Object)scale);
		} else if (value instanceof Integer) {
			return (T) (Object) (((Integer)value) * (Integer)(Object)scale);
		} else if (value instanceof GainPoint){
			GainPoint vp2d = (GainPoint)(Object)value;
			return (T) (Object)new GainPoint(vp2d.getX()*((GainPoint)(Object)scale).getX(), vp2d.getY()*((GainPoint)(Object)scale).getY());
		}

		throw new RuntimeException("unscaleable value type " + value.getClass());
	}


	/**
	 * Adds translate the same way scale multiplies, with the same three supported types.
	 */
	@SuppressWarnings("unchecked")
	private T translate(T value) {

		if (translate == null) {
			return value;
		}

		if (value instanceof Float) {
			return (T) (Object) (((Float)value) + (Float)(Object)translate);
		} else if (value instanceof Integer) {
			return (T) (Object) (((Integer)value) + (Integer)(Object)translate);
		} else if (value instanceof GainPoint){
			GainPoint vp2d = (GainPoint)(Object)value;
			GainPoint tp2d = (GainPoint)(Object)translate;

			return (T) (Object)new GainPoint(vp2d.getX()+tp2d.getX(), vp2d.getY()+tp2d.getY());
		}

		throw new RuntimeException("unscaleable value type " + value.getClass());
	}

	/**
	 * Returns the value at time and sets changed to false when the value comes from the cache, or
	 * true when it is computed.
	 */
	@SuppressWarnings("unused")
	public T getCurrentValue(int time,AtomicBoolean changed) {


		// A repeated query for the same time returns the cached value without recomputing it.
		if (lastQueryTime != null &&  lastQueryTime == time) {
			changed.set(false);
			return lastQueryVal;
		}

		T ret = null;

		if (fixed) {
			ret = start;

		} else {
			// Before startTime the start value is returned, with a warning.
			if (time < startTime) {
				logger.warn("querying pre-start span value:" + this + " time:" + time);
				ret = start;

			} else if (time > endTime) {
				if (cyclic) {
					// Only time is rewritten here, so ret stays null and the interpolation below
					// uses the wrapped time: startTime 0, endTime 100 and time 250 give 50.
					time = startTime + ((time - startTime) % (endTime-startTime));
				} else {

					ret = end;

				}
			}
		}
		// ret is still null when a moving span is queried within [startTime, endTime] or at a
		// wrapped cyclic time. For example, start 0f and end 10f over 100..200 at time 150 give
		// pct 0.5 and a result of 5f.
		if (ret == null) {
			changed.set(true);

			// pct runs from 0 at startTime to 1 at endTime.
			float pct = ((float)(time - startTime)) /((float)(endTime-startTime));

			if (start instanceof Float) {

				Float span = interpolateFloat(pct, (Float)start, (Float)end);

				@SuppressWarnings("unchecked")
				T cast = (T)span;
				ret = cast;

			}  else if (start instanceof Integer) {

				Integer span = interpolateInteger(pct, (Integer)start, (Integer)end);

				@SuppressWarnings("unchecked")
				T cast = (T)span;
				ret = cast;
			} 

			else if (start instanceof GainPoint) {
				logger.error("gainPoint should not be spanned any more, use LocationExplicit");
				ret = (T)(((GainPoint)start).getInerpolatedPointWith((GainPoint)end, pct));
			} else if(start instanceof GainColor) {
				GainColor span = ((GainColor)start).interpolateWith((GainColor)end, pct);
				@SuppressWarnings("unchecked")
				T cast = (T)span;
				ret = cast;
			} else if(start instanceof LocationExplicit) {
				// The layer is not interpolated: when the layers differ, the higher one holds for
				// the whole span, so layers 2 and 5 give 5.
				int startLayer = ((LocationExplicit)start).getLayer();
				int endLayer = ((LocationExplicit)end).getLayer();
				int curLayer = endLayer;
				if (startLayer !=endLayer) {
					curLayer = Math.max(startLayer, endLayer);
				}
				GainPoint startP = ((LocationExplicit)start).getPoint();
				GainPoint endP = ((LocationExplicit)end).getPoint();
				GainPoint curPoint;
				// When one side's point is missing, the other side's point is held; when both are
				// missing, the point is null.
				if (startP == null && endP == null) {
					logger.error("can not interpolate nulls");
					curPoint = null;
				} else if (startP== null) {
					curPoint = endP;
				} else if (endP == null) {
					curPoint = startP;
				} else {
					curPoint = startP.getInerpolatedPointWith(endP, pct);
				}
				@SuppressWarnings("unchecked")
				T cast = (T)new LocationExplicit(curLayer,curPoint);
				ret = cast;
			}			else {
				throw new RuntimeException("unsupported span type : " + start.getClass());
			}
		}
		// Scale is applied before translate, so v becomes v * scale + translate, and this also
		// covers fixed, pre-start and post-end values.
		ret = translate(scale(ret));

		// For cyclic spans the cache key is the wrapped time, not the time the caller passed.
		lastQueryTime = time;
		lastQueryVal = ret;
		changed.set(true);
		return ret;
	}


	@Override
	public String toString() {
		if (fixed) {
			return "[ F:" + start + " ]";
		}
		return "[" + start + " -> " + end + "( <T:" + startTime + " -> " + endTime + ">" + (cyclic ? " <C>" : "") + " <S:"+scale+"> )] ";
	}
}
