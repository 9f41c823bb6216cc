package example;

import java.util.List;

import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;

/**
 * The example job's task class: adds up the numbers in the job's "numbers" parameter.
 */
public class SumJobHandler extends AbstractJobHandler {

    @Override
    protected void execute(JobInfo jobInfo) {
        long sum = 0;
        for (Object number : (List<?>) jobInfo.getParams().get("numbers")) {
            sum += ((Number) number).longValue();
        }
        System.out.println("job " + jobInfo.getNumber() + " sum = " + sum);
    }
}
