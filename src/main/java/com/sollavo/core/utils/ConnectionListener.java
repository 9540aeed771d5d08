/*
 * Watches network connectivity on one background thread and writes log lines about outages and
 * connection type. A lazily created single instance holds the first caller's context. Each start
 * call schedules one run, and each run reschedules itself with the stored delay, so polling
 * continues with a fixed pause between checks. Two flags carry state across polls: whether an
 * outage is in progress, and whether the type has already been logged for the current connected
 * stretch. Text passed to addMessage accumulates into the outage report that is logged when the
 * connection returns.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionListener implements Runnable
{
	private Context context;
	/**
	 * Reset to a timestamped "gone" line when an outage begins. Later messages are appended, and
	 * the whole text is logged on recovery but not cleared.
	 */
	private String logMessage = "";
	/**
	 * True from the first poll that finds no connection until the first poll that finds one again.
	 */
	private boolean connectionLostFlag = false;
	private ScheduledExecutorService handler;
	private long delayInMills = 0;
	private static ConnectionListener instance;
	/**
	 * Cleared on recovery so the network type is logged once per connected stretch, not on every
	 * poll.
	 */
	private boolean checkedType = false;

	private ConnectionListener(Context context)
	{
		this.context = context;
		handler = Executors.newScheduledThreadPool(1);
	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static ConnectionListener getInstatnce(Context context)
	{
		if (instance == null)
		{
			instance = new ConnectionListener(context);
		}
		return instance;
	}

	
	/**
	 * Maps the telephony network code to a generation label. Unknown codes, and the code reported
	 * without a mobile network, fall to the default text.
	 */
	public String getNetworkType()
	{
		String strNetworkType = "";
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = mTelephonyManager.getNetworkType();
		switch (networkType)
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
				strNetworkType = "2g: NETWORK_TYPE_GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				strNetworkType = "2g: NETWORK_TYPE_EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				strNetworkType = "3g: NETWORK_TYPE_UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				strNetworkType = "3g: NETWORK_TYPE_HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				strNetworkType = "3g: NETWORK_TYPE_HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				strNetworkType = "3g: NETWORK_TYPE_HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				strNetworkType = "2g: NETWORK_TYPE_CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				strNetworkType = "3g: NETWORK_TYPE_EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				strNetworkType = "3g: NETWORK_TYPE_EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				strNetworkType = "3g: NETWORK_TYPE_EVDO_B";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				strNetworkType = "2g: NETWORK_TYPE_1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				strNetworkType = "2g: NETWORK_TYPE_IDEN";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				strNetworkType = "4g: NETWORK_TYPE_LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				strNetworkType = "3g: NETWORK_TYPE_EHRPD";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				strNetworkType = "3g: NETWORK_TYPE_HSPAP";
				break;
			default:
				strNetworkType = "Not found mobile network. Probably WiFi enabled.";
		}
		return strNetworkType;
	}

	public String getNetworkSignal()
	{
		String result = "";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
		{
			result = "No any network info found.";
			return result;
		}
		// Only mobile and Wi-Fi types produce a reading. Any other active type returns "".
		if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN)
		{
			TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String strSignalStrength = "Unknown";
			if (Build.VERSION.SDK_INT >= 17)
			{
				List<CellInfo> cellInfoList = mTelephonyManager.getAllCellInfo();
				if (cellInfoList != null)
				{
					// The level is overwritten on every registered cell, so the last registered
					// cell in the list wins. If none match, the result stays "Unknown".
					for (int i = 0; i < cellInfoList.size(); i++)
					{
						if (cellInfoList.get(i).isRegistered())
						{
							if (cellInfoList.get(i) instanceof CellInfoWcdma)
							{
								// WCDMA cells are read only on API 18 and up. On 17 they leave the
								// previous value in place.
								if (Build.VERSION.SDK_INT >= 18)
								{
									CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfoList.get(i);
									CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
									strSignalStrength = String.valueOf(cellSignalStrengthWcdma.getLevel());
								}
							}
							else if (cellInfoList.get(i) instanceof CellInfoGsm)
							{
								CellInfoGsm cellInfogsm = (CellInfoGsm) cellInfoList.get(i);
								CellSignalStrengthGsm cellSignalStrengthGsm = cellInfogsm.getCellSignalStrength();
								strSignalStrength = String.valueOf(cellSignalStrengthGsm.getLevel());
							}
							else if (cellInfoList.get(i) instanceof CellInfoLte)
							{
								CellInfoLte cellInfoLte = (CellInfoLte) cellInfoList.get(i);
								CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
								strSignalStrength = String.valueOf(cellSignalStrengthLte.getLevel());
							}
							else if (cellInfoList.get(i) instanceof CellInfoCdma)
							{
								CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfoList.get(i);
								CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
								strSignalStrength = String.valueOf(cellSignalStrengthCdma.getLevel());
							}
						}
					}
				}
			}
			else
			{
				strSignalStrength = "Android below 17. Can't get the signal level";
			}
			result = "Cellular data signal level is " + strSignalStrength;
		}
		else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// With 5 levels the result ranges from 0 to 4, hence "from 4". For example, a strong
			// RSSI maps to 4 and a very weak one to 0.
			int newRssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
			result = "Wi-fi signal level is " + newRssi + " from 4";
		}
		return result;
	}

	public boolean checkConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Each call starts a separate self-rescheduling chain. The shared delay field is set to the
	 * latest value and is used by every chain.
	 */
	public void start(long delayInMills)
	{
		this.delayInMills = delayInMills;
		handler.schedule(this, delayInMills, TimeUnit.MILLISECONDS);
	}

	public void addMessage(String message)
	{
		logMessage += "\n" + message;
	}

	@Override
	public void run()
	{
		// Worked trace: a poll finding no network at 10:00:00:000 sets logMessage to "10:00:00:000
		// Internet connection gone". addMessage("retry") appends "\nretry". The first connected
		// poll then appends the "back" line, logs all three lines as an error, and re-arms the
		// type check. The poll after that logs the network type.
		if (!checkConnection())
		{
			if (!connectionLostFlag)
			{
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
				logMessage = format.format(new Date(System.currentTimeMillis())) + " Internet connection gone";
				connectionLostFlag = true;
			}
		}
		else
		{
			if (connectionLostFlag)
			{
				connectionLostFlag = false;
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
				logMessage += "\n" + format.format(new Date(System.currentTimeMillis())) + " Internet connection back";
				Log.e("ConnectionListener", logMessage);
				checkedType = false;
			}
			else
			{
				if (!checkedType)
				{
					Log.d("ConnectionListener", "Connection type is: " + getNetworkType());
					checkedType = true;
				}
			}
		}
		// Reschedules unconditionally. If the check throws, this line is never reached, and
		// polling stops.
		start(delayInMills);
	}

}
