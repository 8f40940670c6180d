// Stand-in for the maker's SQL app template: the questions and hooks.
const fs = require('fs');
const path = require('path');

module.exports = {
  questions: [
    { type: 'input', name: 'moduleName', message: 'Name of the first module', default: 'users' },
    { type: 'list', name: 'orm', message: 'Query layer', choices: ['sequelize', 'knex', 'none'], default: 'sequelize' },
    { type: 'confirm', name: 'seed', message: 'Add seed data?', default: false },
  ],
  modifyConfig(context) {
    const { dialect, dbUser, dbHost, dbPort, dbName } = context;
    return { databaseUrl: `${dialect}://${dbUser}@${dbHost}:${dbPort}/${dbName}` };
  },
  modifyPackageJson(packageJson, context) {
    return { keywords: ['quickstart', context.orm] };
  },
  runTask(context, projectDir) {
    const env = `DATABASE_URL=${context.databaseUrl}\nDB_PASSWORD=${context.dbUserPassword}\n`;
    fs.writeFileSync(path.join(projectDir, '.env'), env);
  },
};
