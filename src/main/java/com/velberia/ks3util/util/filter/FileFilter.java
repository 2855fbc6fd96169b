/*
 * Decides whether an object key or a listed line passes user-given name and time rules. A
 * FileFilter holds a list of sub-filters and passes an item only when each of them passes it; with
 * no include, exclude or time range set it is disabled and passes everything. NameFilter matches
 * comma-separated patterns against the last path segment, with "*" allowed only at the start
 * and/or end; TimeFilter checks an object's last-modified time against an optional begin and end.
 * One FileFilter is kept in a static field, set by initInstance and read by getInstance, which
 * returns null before any initInstance call.
 */
package com.velberia.ks3util.util.filter;

import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.StringUtils;
import com.ksyun.ks3.dto.Ks3ObjectSummary;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileFilter implements Filter {
    /**
     * Shared instance; each initInstance call replaces it, so the last call wins.
     */
    private static Filter instance;
    /**
     * Parses in the JVM's default time zone.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Logger logger = LoggerFactory.getLogger(FileFilter.class);
    /**
     * Stays false when nothing was configured, and filterList is then left null as well.
     */
    private boolean enable = false;
    private List<Filter> filterList;


    public FileFilter(String include, String exclude) {
        // Exactly one NameFilter is added: exclude-only, include-only, or a combined one when both
        // are set.
        if( (!StringUtils.isBlank(exclude)) || (!StringUtils.isBlank(include)) ) {
            enable = true;
            filterList = new ArrayList<>();
            if(!StringUtils.isBlank(exclude) && StringUtils.isBlank(include)) {
                Filter excludeFilter = new NameFilter(exclude, false, true);
                filterList.add(excludeFilter);
            }
            if(!StringUtils.isBlank(include) && StringUtils.isBlank(exclude)){
                Filter includeFilter = new NameFilter(include,true,false);
                filterList.add(includeFilter);
            }

            if(!StringUtils.isBlank(include) && !StringUtils.isBlank(exclude)){
                Filter bothFilter = new NameFilter(include,exclude,true,true);
                filterList.add(bothFilter);
            }
            logger.info("filterEnable:{},filterlist:{}" , enable,filterList.toString());
        }
    }

    /**
     * Same as the two-argument constructor, plus an optional TimeFilter; a time range alone is
     * enough to enable filtering.
     */
    public  FileFilter(String include, String exclude,String timeRange) {
        if( (!StringUtils.isBlank(exclude)) || (!StringUtils.isBlank(include)) || (!StringUtils.isBlank(timeRange)) ) {
            enable = true;
            filterList = new ArrayList<>();
            if(!StringUtils.isBlank(exclude) && StringUtils.isBlank(include)) {
                Filter excludeFilter = new NameFilter(exclude, false, true);
                filterList.add(excludeFilter);
            }
            if(!StringUtils.isBlank(include) && StringUtils.isBlank(exclude)){
                Filter includeFilter = new NameFilter(include,true,false);
                filterList.add(includeFilter);
            }

            if(!StringUtils.isBlank(include) && !StringUtils.isBlank(exclude)){
                Filter bothFilter = new NameFilter(include,exclude,true,true);
                filterList.add(bothFilter);
            }

            if(!StringUtils.isBlank(timeRange)){
                try {
                    // For a value ending in "#" with nothing after it, split drops the trailing
                    // empty string and leaves length 1, which the length check below allows for; a
                    // blank side stays -1, meaning no bound on that side.
                    String[] timeArray=  timeRange.split("#");
                    long beginTimeOfMs = -1;
                    long endTimeOfMs = -1;
                    if(!StringUtils.isBlank(timeArray[0])) {
                        Date beginTimeDate = simpleDateFormat.parse(timeArray[0]);
                        beginTimeOfMs = beginTimeDate.getTime();
                    }

                    if(timeArray.length >= DefineConstant.CONSTANT_TWO&&!StringUtils.isBlank(timeArray[1])) {//结束时间不是必须项
                        Date endTimeDate = simpleDateFormat.parse(timeArray[1]);
                        endTimeOfMs = endTimeDate.getTime();
                    }
                    Filter timeFilter = new TimeFilter(beginTimeOfMs,endTimeOfMs);
                    filterList.add(timeFilter);
                } catch (ParseException e) {
                    logger.error("Parse time:{} error:{}", timeRange, e);
                    // A time range that can't be read stops the command instead of selecting every
                    // object.
                    throw new IllegalArgumentException("Error timeRange -T, Usage:\"yyyy-MM-dd HH:mm:ss#yyyy-MM-dd HH:mm:ss\"");
                }
            }

            logger.info("filterEnable:{},filterlist:{}" , enable, filterList.toString());
        }
    }



    public static void initInstance(String include, String exclude) {
        instance = new FileFilter(include,exclude);
    }
    public static  void initInstance(String include, String exclude,String timeRange){
        instance = new FileFilter(include,exclude,timeRange);
    }

    public static Filter getInstance(){
        return instance;
    }

    @Override
    public boolean filter(String line) {
        // Sub-filters are combined with AND: the first one that rejects the line ends the check
        // with false.
        if(enable) {
            if(filterList != null && filterList.size() > 0 ) {
                for(Filter filter : filterList) {
                    if(!filter.filter(line)){
                        return false;
                    }
                }
            }

        }
        return true;
    }

    @Override
    public boolean filter(Ks3ObjectSummary tmpobj) {
        // Same AND rule as for lines, applied to object summaries so TimeFilter can see the
        // last-modified time.
        if(enable) {
            if(filterList != null && filterList.size() > 0 ) {
                for(Filter filter : filterList) {
                    if(!filter.filter(tmpobj)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static class NameFilter implements Filter{
        static Logger logger = LoggerFactory.getLogger(NameFilter.class);
        /**
         * Patterns an item must match to pass, or, for an exclude-only filter, the patterns that
         * reject it.
         */
        private String[] subName;
        /**
         * Exclude patterns, set only by the four-argument constructor used when both include and
         * exclude are given.
         */
        private String[] exSubName;
        private boolean include;
        private boolean exclude;

        NameFilter(String inSubNames, String exSubNames, boolean include, boolean exclude){
            // Both lists are split on commas; each pattern is trimmed later, when it is matched.
            subName = inSubNames.split(",");
            exSubName = exSubNames.split(",");
            this.include = include;
            this.exclude = exclude;
        }

        NameFilter(String subNames,boolean include,boolean exclude){
            subName = subNames.split(",");
            this.include = include;
            this.exclude = exclude;
        }

        /**
         * Counts "*" characters; the count picks the matching rule in canPassFilter.
         */
        private static int countSeparator(String filename) {
            Pattern pattern = Pattern.compile("\\*");
            Matcher matcher = pattern.matcher(filename);
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            return count;
        }

        @Override
        public boolean filter(String line) {

            // A blank line never passes a name filter, whether it is an include or an exclude
            // filter.
            if(!StringUtils.isBlank(line)){
                if(multiFilterName(line)){
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean filter(Ks3ObjectSummary tmpobj) {
            if(!StringUtils.isBlank(tmpobj.getKey())){
                if(multiFilterName(tmpobj.getKey())){
                    return true;
                }
            }

            return false;
        }

        private boolean multiFilterName(String filePath){
            boolean flag = false;
            // Include-only and exclude-only both use subName; only the pass flag differs.
            if (include && !exclude) {
                flag = canPassFilter(subName,filePath,true);
            } else if (exclude && !include) {
                flag = canPassFilter(subName,filePath,false);
            } else if (exclude && include) {
                // With both lists, an item must first match an include pattern and then must match
                // no exclude pattern.
                flag = canPassFilter(subName,filePath,true);
                if (!flag) {
                    //检查通过文件必须都通过
                    return flag;
                }
                flag = canPassFilter(exSubName,filePath,false);
            }
            return flag;
        }

        private boolean canPassFilter(String[] subName,String filePath,boolean pass){
            // The flag starts at the opposite of pass and flips to pass on any match: for include
            // (pass true) no match means rejected, for exclude (pass false) no match means kept.
            boolean flag = !pass;
            String fName = filePath.trim();
            File tempFile = new File(fName.trim());
            // Only the last path segment is compared, so for key "dir/photo.png" the pattern
            // "dir*" does not match while "photo*" does.
            String fileName = tempFile.getName();
            logger.info("[FileFilter]checking file: {}", fName);
            for (String filerName : subName) {
                filerName = filerName.trim();
                // One leading "*" is a suffix test: "*.png" matches "photo.png"; a bare "*" leaves
                // an empty suffix and matches every name.
                if ((NameFilter.countSeparator(filerName) == 1 && filerName.startsWith("*"))) {
                    String loadName = filerName.replace("*", "");
                    if (fileName.endsWith(loadName)) {
                        logger.info("filter path :{} subname:{} result :{}", fName,filerName,pass);
                        flag = pass;
                    }
                } else if((NameFilter.countSeparator(filerName) == 1 && filerName.endsWith("*"))) {
                    // One trailing "*" is a prefix test: "img*" matches "img01.jpg".
                    String loadName = filerName.replace("*", "");
                    if (fileName.startsWith(loadName)) {
                        logger.info("filter path :{} subname:{} result :{}", fName,filerName,pass);
                        flag = pass;
                    }
                } else if( (NameFilter.countSeparator(filerName) == 2 &&filerName.startsWith("*") && filerName.endsWith("*" ) )
                        || (NameFilter.countSeparator(filerName) <= 0)){
                    // Both ends starred, or no "*" at all, is a substring test, so "log" and
                    // "*log*" both match "app.log.1".
                    String loadName = filerName.replace("*", "");
                    if (fileName.indexOf(loadName)>-1) {
                        logger.info("filter path :{} subname:{} result :{}", fName,filerName,pass);
                        flag = pass;
                    }
                } else {
                    /**
                     * "*" is only allowed at the start and/or the end of a pattern,
                     * e.g. "*d*", "e*", "*f" are valid while "a*b" or "*a*b" are not
                     * */
                    flag = false;
                    // A misplaced "*" prints an error and ends the whole JVM with status 1, so no
                    // later item is checked.
                    logger.error("Incorrect filter setting!Please check your filter paramter");
                    System.out.println("Incorrect filter setting!Please check your filter paramter");
                    System.exit(1);
                }
            }
            return flag;
        }
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("subName:"+ Arrays.toString(subName));
            buffer.append("include:"+include);
            return buffer.toString();

        }


    }
    public static class TimeFilter implements Filter{
        private long begintimeOfms;
        private long endtimeOfms;
        /**
         * -1 for either bound means that side is open.
         */
        TimeFilter(long begintimeOfms, long endtimeOfms){
            this.begintimeOfms = begintimeOfms;
            this.endtimeOfms = endtimeOfms;
        }

        @Override
        public boolean filter(Ks3ObjectSummary tmpobj) {
            // Objects with a zero or negative last-modified time always pass.
            if(tmpobj.getLastModified().getTime() <= 0){
                return true;
            }
            // Example with begin -1 and end E: an object passes when its time is at most E; with
            // both bounds set, both ends are inclusive.
            if(begintimeOfms == -1 && tmpobj.getLastModified().getTime() <= endtimeOfms){
                return true;
            }else if(tmpobj.getLastModified().getTime() >= begintimeOfms && endtimeOfms == -1){
                return true;
            }else if(tmpobj.getLastModified().getTime() >= begintimeOfms && tmpobj.getLastModified().getTime() <=  endtimeOfms){
                return true;
            }
            return false;
        }

        @Override
        public boolean filter(String line) {
            return false;
        }
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("beginTimeOfMs:"+begintimeOfms);
            buffer.append("endTimeOfMs:"+endtimeOfms);
            return buffer.toString();

        }
    }

}
