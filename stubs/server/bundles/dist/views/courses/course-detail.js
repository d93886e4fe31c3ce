// Replacement backend for local runs: placeholder Weex page "courses/course-detail" (not the real page).
define('@weex-component/placeholder', function (require, exports, module) {
  module.exports = { template: { type: 'div', children: [{ type: 'text', attr: { value: 'Placeholder page: courses/course-detail' } }] } };
});
bootstrap('@weex-component/placeholder');
