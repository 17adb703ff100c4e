/*
 * Reads CPU details from Linux: name, architecture and feature flags parsed from /proc/cpuinfo,
 * and the core count from cpuN entries under /sys/devices/system/cpu. A shared instance is made
 * lazily through a holder class. The constructor fills the fields and logs any failure rather than
 * throwing. sync rereads both sources into the same object and, unlike the constructor, lets read
 * errors out.
 */
package com.sina.sinavideo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * CPU硬件信息
 */
public class VDSystemStatusCPUInfo implements Serializable {

    private static final long serialVersionUID = 6389244678492418052L;

    public String name = "";

    public String arch = "";

    public int number = 0;

    public String[] features = null;


    public static VDSystemStatusCPUInfo getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {

        /**
         * Built when getInstance first loads the holder, so the file reads happen on that first
         * call.
         */
        public static VDSystemStatusCPUInfo INSTANCE = new VDSystemStatusCPUInfo();
    }

    public VDSystemStatusCPUInfo() {
        try {
            // If readCpuInfo throws, countCores is skipped and number stays 0.
            readCpuInfo();
            countCores();
        } catch (Exception e) {
            Logger.debug("VDSystemStatusCPUInfo", "VDSystemStatusCPUInfo error:" + e.getMessage());
        }
    }

    /**
     * 初始化
     * 
     * @throws IOException
     */
    private void readCpuInfo() throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")));
        String line;
        boolean hasName = false;// 取第一条Processor说明的为CPU的名称

        while ((line = br.readLine()) != null) {
            // contains is case-sensitive, and only the first matching line sets the name; for
            // "Processor : ARMv7 rev 0" the name becomes "ARMv7 rev 0". A matching line with no
            // colon throws at ss[1].
            if (line.contains("Processor") && hasName == false) {
                String[] ss = line.split(":");
                name = ss[1].trim();
                hasName = true;
                continue;

            }
            if (line.contains("Features")) {
                String[] features = line.split(":");
                // Splits on single spaces without trimming, so " swp half" gives "", "swp",
                // "half"; a later Features line replaces the array.
                this.features = features[1].split(" ");
                continue;
            }
            if (line.contains("CPU architecture")) {
                String[] archs = line.split(":");
                arch = archs[1].trim();
                continue;
            }
        }

        br.close();
    }

    /**
     * 获取CPU核数
     */
    private void countCores() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // If listing fails, cpuFiles is null, the length read throws, and the catch sets one
            // core.
            File[] cpuFiles = dir.listFiles(new CpuDirFilter());
            number = cpuFiles.length;

        } catch (Exception e) {
            number = 1;
        }
    }

    /**
     * 刷新CPU信息
     * 
     * @throws IOException
     */
    public void sync() throws IOException {
        readCpuInfo();
        countCores();
    }

    private final class CpuDirFilter implements FileFilter {

        private CpuDirFilter() {

        }

        @Override
        public boolean accept(File pathname) {
            // One digit only, so cpu0 to cpu9 count, while cpufreq, cpuidle and cpu10 do not.
            return Pattern.matches("cpu[0-9]", pathname.getName());
        }
    }
}
