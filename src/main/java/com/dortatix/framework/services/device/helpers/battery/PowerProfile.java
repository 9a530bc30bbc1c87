/*
 * Reaches the platform's internal power-profile class through reflection, so battery capacity and
 * per-component power figures can be read without compile-time access to it. The constructor loads
 * that class into a static field shared by all wrappers and builds one instance from the context.
 * Each query method looks up the matching method by name and invokes it on that instance. Every
 * failure is swallowed, and the numeric queries then return -1.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerProfile
{
	/**
	 * Stays null when construction fails; the query methods then fail on invoke, catch the
	 * exception and return -1.
	 */
	public Object m_rPowerProfileInstance;
	/**
	 * Static, so each constructor call overwrites it for every wrapper. GetStaticString needs a
	 * constructor to have loaded it first.
	 */
	public static Class<?> m_rPowerProfile = null;
	
	public PowerProfile(Context context)
	{
		m_rPowerProfileInstance = null;
		try
		{
			m_rPowerProfile = Class.forName("com.android.internal.os.PowerProfile");
			Constructor<?> constructor = m_rPowerProfile.getConstructor(Context.class);
			m_rPowerProfileInstance = constructor.newInstance(context);
		}
		catch(Exception err)
		{}
	}
	
	/**
	 * Reads a public static String constant of the loaded class by field name, and returns null
	 * when the field is missing or cannot be read.
	 */
	public static String GetStaticString(String strField)
	{
		String strRet = null;
		try
		{
			Field fi = m_rPowerProfile.getField(strField);
			fi.setAccessible(true);
			strRet = (String)fi.get(null);
		}
		catch (NoSuchFieldException e1) {}
		catch (IllegalAccessException e2) {}
		catch (IllegalArgumentException e3) {}
		
		return strRet;
	}

	
	private void readPowerValuesFromXml(Context context)
	{
		if(m_rPowerProfile != null)
		{
			try
			{
				Method method = m_rPowerProfile.getMethod("readPowerValuesFromXml", Context.class);
				method.invoke(m_rPowerProfileInstance, context);
			}
			catch (IllegalAccessException e1){}
			catch (IllegalArgumentException e2){}
			catch (NoSuchMethodException e3){}
			catch (InvocationTargetException e4){}
		}
	}
	
	/**
	 * Invokes the one-argument getAveragePower by name. It returns -1 when the class is not
	 * loaded, the method is missing, or the call throws.
	 */
	public double getAveragePower(String type)
	{
		double value = -1;
		if(m_rPowerProfile != null)
		{
			try
			{
				Method method = m_rPowerProfile.getMethod("getAveragePower", new Class[] {String.class});
				value = ((Double)method.invoke(m_rPowerProfileInstance, type));
			}
			catch(Exception err){}
		}
		return value;
	}
	
	/**
	 * Same lookup as the one-argument form, but it matches the (String, int) overload, which takes
	 * a level index for components with several power levels.
	 */
	public double getAveragePower(String type, int level)
	{
		double value = -1;
		if(m_rPowerProfile != null)
		{
			try
			{
				Method method = m_rPowerProfile.getMethod("getAveragePower", new Class[] {String.class, int.class});
				value = (Double)method.invoke(m_rPowerProfileInstance, type, level);
			}
			catch(Exception err){}
		}
		return value;
	}
	
	/**
	 * Returns -1 when reflection fails, so callers must treat negative values as unknown rather
	 * than as a capacity.
	 */
	public double getBatteryCapacity()
	{
		double value = -1;
		if(m_rPowerProfile != null)
		{
			try
			{
				Method method = m_rPowerProfile.getMethod("getBatteryCapacity", new Class[] {});
				value = (Double)method.invoke(m_rPowerProfileInstance, new Object[] {});
			}
			catch(Exception err){}
		}
		return value;
	}
	
	/**
	 * Returns -1 on any failure, which keeps it apart from a real step count.
	 */
	public int getNumSpeedSteps()
	{
		int value = -1;
		if(m_rPowerProfile != null)
		{
			try
			{
				Method method = m_rPowerProfile.getMethod("getNumSpeedSteps", new Class[] {});
				value = ((Integer)method.invoke(m_rPowerProfileInstance, new Object[] {}));
			}
			catch(Exception err){}
		}
		return value;
	}
}
