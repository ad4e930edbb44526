/*
 * XJC plugin that changes generated code in two steps: each generated bean class gets a public
 * constructor that declares NotCompliantMBeanException and calls super with the bean's own class
 * literal, then every method of each package's object factory is marked as throwing that same
 * checked exception. run handles all class outlines before any package context.
 */
package jmx.xjc.addon;

import com.sun.codemodel.JBlock;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JDocComment;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JMod;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.generator.bean.DualObjectFactoryGenerator;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.Outline;
import com.sun.tools.xjc.outline.PackageOutline;

import java.util.Collections;
import java.util.List;

import javax.management.NotCompliantMBeanException;

import org.xml.sax.ErrorHandler;

public class JMXPlugin extends Plugin {

    @Override
    public String getOptionName() {
        // XJC turns the plugin on when this name appears on its command line prefixed by a dash.
        return "Xinject-jmx-code";
    }

    @Override
    public List<String> getCustomizationURIs() {
        // Binding customizations in this single namespace are claimed by this plugin.
        return Collections.singletonList(Const.NS);
    }

    @Override
    public String getUsage() {
        return "  -Xinject-jmx-code: inject specified JMX Java code fragments into the generated code";
    }


    @Override
    public boolean run(Outline model, Options opt, ErrorHandler errorHandler) {
        for (ClassOutline classOutline : model.getClasses()) {

            injectConstructor(classOutline);
        }
        for (PackageOutline pcol : model.getAllPackageContexts()) {
            // Only a non-dual generator is handled through objectFactory(); a dual generator keeps
            // a private and a public factory, and both get the throws clause.
            if (!(pcol.objectFactoryGenerator() instanceof DualObjectFactoryGenerator)) {
                injectThrowExceptionFromObjectFactory(pcol.objectFactory());
                continue;
            }
            DualObjectFactoryGenerator dual = (DualObjectFactoryGenerator) pcol.objectFactoryGenerator();
            injectThrowExceptionFromObjectFactory(dual.privateOFG.getObjectFactory());
            injectThrowExceptionFromObjectFactory(dual.publicOFG.getObjectFactory());
        }
        // Returning true reports success to XJC.
        return true;
    }

    private void injectConstructor(ClassOutline classOutline) {
        JDefinedClass clazz = classOutline.implClass;
        JMethod ctor = clazz.constructor(JMod.PUBLIC);
        ctor._throws(NotCompliantMBeanException.class);
        JDocComment comment = ctor.javadoc();
        comment.add("The constructor is injected by XJC JMXPlugin in order to provide inheritance from the javax.management.StandardMBean class");
        JBlock block = ctor.body();
        // Emitted as raw text: for a target whose short name is Item the body reads
        // super(Item.class);, so it compiles only if the superclass has a constructor taking a
        // Class.
        block.directStatement("super(" + classOutline.target.shortName + ".class);");
    }

    private void injectThrowExceptionFromObjectFactory(JDefinedClass objectFactory) {
        for (JMethod method : objectFactory.methods()) {
            // Applied to every factory method without filtering.
            method._throws(NotCompliantMBeanException.class);
        }
    }

    class Const {
        /**
         * Namespace URI returned from getCustomizationURIs.
         */
        public static final String NS = "https://jaxb2-commons.dev.java.net/source/browse/jaxb2-commons/jmx";
    }
}
