/*
 * Tracks the courses started under one plan, reusing a course by id when it is played again.
 * playGame records the curriculum id, selects or creates the course, makes it current and starts
 * it. close asks every stored course to remove itself.
 */
package com.alvovan.lib.repository.model;

import com.alvovan.lib.course.CoursePlayForeverManager;

import java.util.ArrayList;
import java.util.List;

public class LearningPlan{

    private List<Course> courses = new ArrayList<>();
    private Course currCourse;

    public Course getCurrCourse() {
        return currCourse;
    }

    /**
     * Reuses the course whose id equals courseId, or creates and keeps a new one. The listener is
     * only passed to a new course; an existing course keeps its own.
     */
    public void playGame(String unitId, String minScore, String courseId,
                         Course.CourseGameListener listener, String curriculumId, String curriculumName) {
        mCurriculumId = curriculumId;
        Course thisCourse=null;
        // Linear search that takes the first course with an equal id. A stored course with a null
        // id would throw here.
        for (Course tmpCourse : courses)
            if(tmpCourse.getCourseId().equals(courseId)) {
                thisCourse = tmpCourse;
                break;
            }

        currCourse = thisCourse;
        if(thisCourse==null) {
            currCourse = thisCourse = new Course(courseId, listener);
            courses.add(thisCourse);
        }

        thisCourse.setCourseId(courseId);
        thisCourse.setCurriculumId(mCurriculumId);
        // The curriculum name goes to the shared singleton rather than to the course, so the last
        // call wins for every course.
        CoursePlayForeverManager.getInstance().setCurriculumName(curriculumName);
        thisCourse.playCourse(unitId, minScore, courseId);
    }


    private String mCurriculumId;

    /**
     * The list is not emptied, so a later playGame finds and reuses the removed courses.
     */
    public void close() {
        if(courses!=null)
            for(Course tmpCourse : courses)
                tmpCourse.remove();
    }

    public String getCurriculumId() {
        return mCurriculumId;
    }
}
