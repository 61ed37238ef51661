/*
 * Builds an ordered pipeline of processing stages and a prototype processing state from the
 * service's configuration, then runs requests through that pipeline. The constructor builds the
 * pipeline first and the state second, and throws a RuntimeException if either step fails.
 * `process` resets a per-request state against the pipeline and runs the stages in array order. It
 * records stage exceptions in the state instead of letting them escape. Per-request states come
 * from cloning the prototype held in `state`.
 */
package com.sun.server;

import com.sun.server.log.TraceLog;
import com.sun.server.util.BeansUtil;
import com.sun.server.util.ExProperties;
import com.sun.server.util.TypeUtil;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ProcessingSupport {

    public static final String PIPELINE_STAGES = "pipeline.stages";
    public static final String STAGE_PREFIX = "pipeline.stage";
    public static final String STAGE_NAME = "name";
    public static final String STAGE_CLASS = "class";
    public static final String STATE_CLASS = "pipeline.state.class";

    protected Service service;
    protected ProcessingStage[] pipeline;
    protected ProcessingState state;

    /**
     * Yields null when the log cannot be obtained, so every caller checks for null before writing.
     */
    protected TraceLog getServiceErrorLog() {
	try {
	    return (TraceLog)service.getLog("error");
	} catch (IOException ex) {}
	return null;
    }

    protected String getDefaultProcessingStateClassname() {
	return "com.sun.server.ProcessingState";
    }

    protected ProcessingStage createStage(String name, ExProperties p) throws
	ClassNotFoundException, InstantiationException, 
	IllegalAccessException {

	// For stage "auth" this reads key "pipeline.stage.auth.class". Bean properties are then
	// applied from the same "pipeline.stage.auth" prefix. A missing class key makes
	// `Class.forName` fail, and `updatePipeline` catches and logs that.
	String classname = p.getProperty(STAGE_PREFIX + "." + name + 
	    "." + STAGE_CLASS);
	Class c = null;
	ProcessingStage ps = null;

	c = Class.forName(classname);
	ps = (ProcessingStage)c.newInstance();
	BeansUtil.setProperties(ps, p, STAGE_PREFIX + "." + name);

	return ps;
    }

    protected boolean updatePipeline(PropertyConfig cfg) {

	ExProperties cfgProps = cfg.getProperties();
	String names = cfgProps.getProperty(PIPELINE_STAGES);

	// Bail if pipeline stages property isn't set
	if (names == null) {
	    return false;
	}
	    
	// The stage list is comma-separated and its order is the run order; for example, "a,b" builds
	// two stages and runs a before b.
	String[] stageNames = TypeUtil.stringToArray(names, ",");
	ProcessingStage[] stages = new ProcessingStage[stageNames.length];
	int i = 0;
	ExProperties p = null;
	String m = null;

	for (i = 0; i < stages.length; i++) {
	    try {
		m = STAGE_PREFIX + "." + stageNames[i];
		// Properties are selected by name prefix, so this set holds every key that starts with
		// "pipeline.stage.<name>".
		p = cfg.getMatchingProperties(m);
		stages[i] = createStage(stageNames[i], p);
		stages[i].setService(service);
	    } catch (Exception ex) {
		TraceLog log = getServiceErrorLog();
		if (null != log)
		    log.write(1, "Unable to create " +
			"stage \"" + stageNames[i] + "\": " + 
			ex.getMessage());
		// One failed stage aborts the whole update; `pipeline` keeps its previous value.
		return false;
	    }
	}
	// The new array is published only after every stage was built and given the service.
	pipeline = stages;
	return true;
    }

    protected boolean updateProcessingState(PropertyConfig cfg) {

	ExProperties cfgProps = cfg.getProperties();
	String classname = cfgProps.getProperty(STATE_CLASS);

	// The default state class is used only when the key is absent.
	if (classname == null)
	    classname = getDefaultProcessingStateClassname();

	try {
	    Class c = null;
	    ProcessingState ps = null;

	    c = Class.forName(classname);
	    ps = (ProcessingState)c.newInstance();
	    state = ps;
	    ps.setService(service);
	    return true;
	} catch (Exception ex) {
	    TraceLog log = getServiceErrorLog();
	    if (null != log)
		log.write(1, "Unable to create " +
		    "processing state form \"" + classname + "\": " + 
		    ex.getMessage());
	    return false;
	}

    }

    public boolean process(ProcessingState ps, ServletRequest req,
	ServletResponse res) {

	ProcessingStage currentStage = null;
	boolean result = true;
	Exception lastException = null;

	// The state is prepared with this pipeline before any stage runs.
	ps.reset(pipeline, req, res);

	// After a stage threw, only the stages that handle exceptions run. Exceptions are pushed onto
	// the state's exception stack and are not rethrown.
	for (int i = 0; i < pipeline.length; i++) {

	    currentStage = pipeline[i];

	    if (lastException != null &&
		currentStage.handlesException()) {
		try {
		    currentStage.process(ps);
		} catch (Exception ex) {
		    PipelineExceptions pe = ps.getPipelineExceptions();
		    lastException = ex;
		    pe.pushException(currentStage, ex);
		}
	    } else if (lastException == null) {
		try {
		    currentStage.process(ps);
		} catch (Exception ex) {
		    PipelineExceptions pe = ps.getPipelineExceptions();
		    lastException = ex;
		    pe.pushException(currentStage, ex);
		}
	    }
	} // End of for loop

	// The result is false whenever the state's exception stack holds anything after the loop.
	if (ps.getPipelineExceptions().isExceptionStackEmpty() != true)
	    result = false;

	return result;
    }

    // Clones the prototype processing state for the given endpoint handler.
    public ProcessingState createProcessingState(EndpointHandler eh) {
	return (ProcessingState)state.clone(eh);
    }

    public ProcessingSupport(Service s) {
	service = s;
	// `service` must be set before this call, because each stage and the state receive it through
	// `setService`.
	if (updatePipeline(s.getConfiguration()) != true)
	    throw new RuntimeException("Unable to create " + 
		"processing pipeline:check error log and config files");
	if (updateProcessingState(s.getConfiguration()) != true)
	    throw new RuntimeException("Unable to create " +
		"processing state: check error log and config files");
    }

}
