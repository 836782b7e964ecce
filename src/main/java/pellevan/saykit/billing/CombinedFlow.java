/*
 * A Flow whose collect runs the first source with a CombinedCollector that holds the downstream
 * collector and the second source, so how the two are joined is decided there. COROUTINE_SUSPENDED
 * is passed up, and a finished collection returns Unit.
 */
package pellevan.saykit.billing;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class CombinedFlow implements Flow {
    public final FirstFlowSource first;
    public final SecondFlowSource second;

    public CombinedFlow(FirstFlowSource firstFlowSource, SecondFlowSource secondFlowSource) {
        this.first = firstFlowSource;
        this.second = secondFlowSource;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.first.collect(new CombinedCollector(flowCollector, this.second), continuation);
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
