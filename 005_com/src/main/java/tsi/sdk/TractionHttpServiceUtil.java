package tsi.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;

import core.traction.Engine;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

@Beta
public final class TractionHttpServiceUtil {

	private static final class TractionHttpServiceImpl implements TractionHttpService {

		private enum Scenario { NORMAL, FOR_LOGIN, DEFAULT_TO_VISITOR };

		private final Scenario scenario;

		private TractionHttpServiceImpl(Scenario scenario) {
			this.scenario = scenario;
		}

		/**
		 * Call this when you need to use the TractionRequest methods before
		 * you call createContext.
		 */
		@Override
		public final void initializeRequest(TractionRequest request) {
			((TsiServletRequest)request).init();
		}

		/**
		 * Creates the context for the request, throws an exception if
		 * there is a problem.
		 */
		@Override
		public final Context createContext(TractionRequest request, TractionResponse response) throws IOException {
			TsiServletRequest req = (TsiServletRequest)request;
			TsiServletResponse res = (TsiServletResponse)response;
			//
			// See if we are shutting down.
			//
			if (Engine.shutdown.inShutdown()) {
				throw new ServerShuttingDownException();
			}
			if (ServerAdmin.getFailedToInit()) {
				throw new TractionRuntimeException(ServerAdmin.getFailedToInitHtml(res), 3); 
			}
			//
			// Initialize the request object early, before any problem is reported below.
			//
			req.init();
			//
			// See if we need to redirect to license setup.
			//
			if (ServerAdmin.redirectToLicenseSetup()) {
				throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
			}
			//
			// See if we need to redirect to journal setup.
			//
			if (ServerAdmin.redirectToJournalSetup()) {
				throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
			}
			//
			// Create the Context for the request.
			//
			Context_ ctx = createContextImpl((TsiServletRequest)request, (TsiServletResponse)response);
			// Attaches the context to the request before returning, so later code can reach it
			// from the request.
			req.ctx = ctx;
			return ctx;
		}

		private final Context_ createContextImpl(TsiServletRequest req, TsiServletResponse res) throws IOException {
			Context_ context_;
			switch (scenario) {
			case NORMAL:
				context_ = ContextFactory.createNormal(req, res);
				break;
			case FOR_LOGIN:
				context_ = ContextFactory.createForLogin(req, res);
				break;
			case DEFAULT_TO_VISITOR:
				context_ = ContextFactory.createContextDefaultToVisitor(req, res);
				break;
			default:
				// Covers every Scenario constant; reaching this means the switch and the enum no
				// longer agree.
				throw new MatchException(null, null);
			}
			return context_;
		}
	}


	/**
	 * Creates an instance that tries to perform a normal request.
	 */
	public static final TractionHttpService createInstanceNormal() {
		return new TractionHttpServiceImpl(TractionHttpServiceImpl.Scenario.NORMAL);
	}

	/**
	 * Creates an instance for a request that will default to visitor if the user cannot be authenticated.
	 */
	public static final TractionHttpService createInstanceDefaultingToVisitor() {
		return new TractionHttpServiceImpl(TractionHttpServiceImpl.Scenario.DEFAULT_TO_VISITOR);
	}

	/**
	 * Creates an instance whose context is created for a login request.
	 */
	public static final TractionHttpService createInstanceForLogin() {
		return new TractionHttpServiceImpl(TractionHttpServiceImpl.Scenario.FOR_LOGIN);
	}

}
