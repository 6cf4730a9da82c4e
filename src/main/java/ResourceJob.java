/**
 * A resource request: job type, reference and the screen to call back.
 */
public final class ResourceJob
{
    public int jobType, ref;
    public Screen callback;

    /**
     * Stores the job type, reference and callback screen as given.
     */
    public ResourceJob(int typeArg, int refArg, Screen callbackArg)
    {
        jobType = typeArg;
        ref = refArg;
        callback = callbackArg;
    }

    public final String toString()
    {
        return new StringBuffer().append("Resource job: job type ").append(jobType).append(" ref").append(ref)
                .append(" callback").append(callback).toString();
    }
}
